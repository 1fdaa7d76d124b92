/*
 * Contract for controlling and querying ExoPlayer downloads through a chosen DownloadService
 * subclass. Commands take a foreground flag and return nothing, while queries return Download
 * records. The three properties supply what an implementation needs, and the companion builds the
 * default implementation from a reified service type.
 */
package com.peltetra.player.download

import android.content.Context
import android.net.Uri
import androidx.annotation.WorkerThread
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest

interface IExoPlayerModelDownload<S : ExoPlayerDownloadService> {

    /**
     * The default stopReason is STOP_REASON_NONE, so the download may start at once. A nonzero
     * value adds it stopped. With foreground true, the service is started in the foreground.
     */
    fun addDownload(
        contentId: String,
        uri: Uri,
        stopReason: Int = Download.STOP_REASON_NONE,
        foreground: Boolean = true,
        customDownload: (DownloadRequest.Builder) -> DownloadRequest = { downloadRequest ->
            downloadRequest.build()
        }
    )

    /**
     * stopReason : ( == 0 )
     * */
    fun resumeDownload(contentId: String, foreground: Boolean = true)

    /**
     * Lifts the global pause set by pauseDownloads. Per-download stop reasons stay in force.
     */
    fun resumeDownloads(foreground: Boolean = true)

    /**
     * stopReason : ( >0 )
     * */
    fun stopDownload(contentId: String, stopReason: Int, foreground: Boolean = true)

    /**
     * Pauses every download without changing any download's stop reason.
     */
    fun pauseDownloads(foreground: Boolean = true)

    fun removeDownload(contentId: String, foreground: Boolean = true)

    fun removeAllDownloads(foreground: Boolean = true)

    @WorkerThread
    fun getDownload(contentId: String): Download?

    fun getDownloads(vararg states: Int): MutableList<Download>

    @WorkerThread
    fun getAllDownload(): MutableList<Download>


    val context: Context

    val serviceClass: Class<S>

    /**
     * Source of the index that getDownload and getDownloads read.
     */
    val downloadManager: DownloadManager


    /**
     * T is reified so its class can be passed as serviceClass. Each call creates a new model with
     * its own DownloadManager, but the cache for the same folder is shared through cacheMap.
     */
    companion object {
        /**
         * ExoPlayerDownloadService must be registered in the manifest
         * */
        inline fun <reified T : ExoPlayerDownloadService> instance(
            context: Context,
            cacheDir: String = context.getDefaultExoCacheDir(),
            maxCache: Long = Long.MAX_VALUE
        ) =
            DefaultExoPlayerModelDownloadImpl<T>(
                context.applicationContext,
                T::class.java,
                cacheDir,
                maxCache
            )
    }
}
