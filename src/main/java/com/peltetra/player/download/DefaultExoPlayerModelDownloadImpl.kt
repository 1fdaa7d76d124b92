/*
 * Concrete download model that creates its DownloadManager once, at construction, from the given
 * cache folder and size limit. It exposes the application context rather than ctx itself.
 */
package com.peltetra.player.download

import android.content.Context
import com.google.android.exoplayer2.offline.DownloadManager

open class DefaultExoPlayerModelDownloadImpl<S : ExoPlayerDownloadService>(
    private val ctx: Context,
    private val serviceCls: Class<S>,
    private val cacheDir: String,
    private val maxCache: Long
) :
    BaseExoPlayerModelDownload<S>() {

    private val defaultDownloadManager: DownloadManager =
        ctx.getExoDownloadManage(cacheDir, maxCache)

    override val context: Context
        get() = ctx.applicationContext

    override val serviceClass: Class<S>
        get() = serviceCls

    override val downloadManager: DownloadManager
        get() = defaultDownloadManager

}
