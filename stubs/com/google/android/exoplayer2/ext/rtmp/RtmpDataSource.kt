/*
 * Stand-in for ExoPlayer's RTMP extension (extension-rtmp), which no registry here serves at a
 * version that fits ExoPlayer 2.19.1. It plays nothing: opening fails with an IOException, which the
 * player reports through onError.
 */
package com.google.android.exoplayer2.ext.rtmp

import android.net.Uri
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException

class RtmpDataSource : BaseDataSource(true) {

    override fun open(dataSpec: DataSpec): Long =
        throw IOException("RTMP is not available here: ${dataSpec.uri}")

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        throw IOException("RTMP is not available here")

    override fun getUri(): Uri? = null

    override fun close() {}

    class Factory : DataSource.Factory {
        override fun createDataSource(): DataSource = RtmpDataSource()
    }
}
