/*
 * Implements every command of the download interface by sending a request to the service class
 * through DownloadService's static send helpers, so the service carries out the work. Queries do
 * not go through the service: they read downloadManager's download index directly on the calling
 * thread. Subclasses supply context, serviceClass and downloadManager.
 */
package com.peltetra.player.download

import android.net.Uri
import androidx.annotation.WorkerThread
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService

abstract class BaseExoPlayerModelDownload<S : ExoPlayerDownloadService> : IExoPlayerModelDownload<S> {


    override fun addDownload(
        contentId: String,
        uri: Uri,
        stopReason: Int,
        foreground: Boolean,
        customDownload: (DownloadRequest.Builder) -> DownloadRequest
    ) {
        // The lambda receives a builder that already holds contentId and uri, and it must return
        // the finished request. The default lambda only calls build().
        customDownload(DownloadRequest.Builder(contentId, uri)).let { downloadRequest ->
            DownloadService.sendAddDownload(
                context,
                serviceClass,
                downloadRequest,
                stopReason,
                foreground
            )
        }
    }


    override fun resumeDownload(contentId: String, foreground: Boolean) {
        // Resuming one download means setting its stop reason back to STOP_REASON_NONE.
        // stopDownload below sends a caller-given reason through the same call.
        DownloadService.sendSetStopReason(
            context,
            serviceClass,
            contentId,
            Download.STOP_REASON_NONE,
            foreground
        )
    }

    override fun resumeDownloads(foreground: Boolean) {
        DownloadService.sendResumeDownloads(context, serviceClass, foreground)
    }

    override fun stopDownload(contentId: String, stopReason: Int, foreground: Boolean) {
        DownloadService.sendSetStopReason(context, serviceClass, contentId, stopReason, foreground)
    }

    override fun pauseDownloads(foreground: Boolean) {
        DownloadService.sendPauseDownloads(context, serviceClass, foreground)
    }

    override fun removeDownload(contentId: String, foreground: Boolean) {
        DownloadService.sendRemoveDownload(context, serviceClass, contentId, foreground)
    }

    override fun removeAllDownloads(foreground: Boolean) {
        DownloadService.sendRemoveAllDownloads(context, serviceClass, foreground)
    }

    @WorkerThread
    override fun getDownload(contentId: String): Download? {
        // Reads the stored index synchronously. It returns null when no record has this id.
        return downloadManager.downloadIndex.getDownload(contentId)
    }

    @WorkerThread
    override fun getDownloads(vararg states: Int): MutableList<Download> {
        val tempDownloads = ArrayList<Download>()
        // use closes the cursor even if reading throws. Each row's Download is added to the list
        // while the cursor is still open.
        downloadManager.downloadIndex.getDownloads(*states).use { downloadCursor ->
            while (downloadCursor.moveToNext()) {
                tempDownloads.add(downloadCursor.download)
            }
        }
        return tempDownloads
    }

    @WorkerThread
    override fun getAllDownload(): MutableList<Download> {
        // Names all seven Download states so that a stored download in any state is returned.
        return getDownloads(
            *intArrayOf(
                Download.STATE_QUEUED,
                Download.STATE_STOPPED,
                Download.STATE_DOWNLOADING,
                Download.STATE_COMPLETED,
                Download.STATE_FAILED,
                Download.STATE_REMOVING,
                Download.STATE_RESTARTING
            )
        )
    }
}
