/*
 * Shared player helpers: logging and error handling that are active only when IPlayer.isDebug is
 * set, HTTP data source setup, a disk-backed LRU cache, and selection of a media source factory.
 * buildMediaSourceFactory checks for RTMP first, then infers DASH, SmoothStreaming, HLS or other
 * from the URI and the optional extension.
 */
package com.peltetra.player

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

/**
 * The message lambda is inlined and evaluated only in debug mode, so building the message costs
 * nothing otherwise.
 */
internal inline fun log(action: () -> String) {
    if (!IPlayer.isDebug) {
        return
    }
    Log.i("IPlayer_Log-> ", action())
}

/**
 * Returns the action's result. On any Throwable it returns the error callback's result instead, or
 * null when no callback is given, and prints the stack trace only in debug mode.
 */
internal inline fun <T> tryError(noinline error: ((Throwable) -> T?)? = null, action: () -> T?): T? {
    return try {
        action()
    } catch (e: Throwable) {
        if (IPlayer.isDebug) {
            e.printStackTrace()
        }
        error?.invoke(e)
    }
}

internal inline fun logStackTrace(action: () -> Throwable) {
    if (!IPlayer.isDebug) {
        return
    }
    action().printStackTrace()
}

/**
 * 是否是rtmp源媒体
 */
internal fun isRtmpSource(
    uri: MediaItem,
    overrideExtension: String?
): Boolean {
    // True if the override extension contains "rtmp" anywhere, or if the item's URI string starts
    // with "rtmp". An item with no local configuration can match only through the extension.
    return overrideExtension?.contains("rtmp") == true
            || uri.localConfiguration?.uri?.toString()?.startsWith("rtmp") == true
}

internal fun getDefaultHttpDataSourceFactory(context: Context): DefaultHttpDataSource.Factory {
    return DefaultHttpDataSource.Factory().apply {
        setUserAgent(Util.getUserAgent(context, context.packageName))
        setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
        setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
        setAllowCrossProtocolRedirects(true)
    }
}

/**
 * create [SimpleCache]
 * @param context
 * @param maxCache 最大缓存容量
 * @param path 缓存目录
 */
internal fun createExoSimpleCache(
    context: Context,
    maxCache: Long? = null,
    path: String? = null
): Cache {
    // With no path given, the cache goes in an exo_cache folder under the app's external Downloads
    // directory, or under the internal cache directory when that directory is null.
    val cacheRootDir: File = File(
        path ?: "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?.absolutePath
            ?: context.cacheDir}/exo_cache/"
    )
    //如果最大缓存为空，则使用默认值1024Mb
    val cacheSize: Long = maxCache ?: (1024L * 1024 * 1024)
    //使用最近最少使用的策略
    val cacheEvictor = LeastRecentlyUsedCacheEvictor(cacheSize)
    //主要实现一个数据库，存储当前缓存文件夹中的缓存
    val databaseProvider = StandaloneDatabaseProvider(context)
    //构造缓存，建议单例
    return SimpleCache(cacheRootDir, cacheEvictor, databaseProvider)
}

/**
 * 创建一个[CacheDataSource.Factory]
 * @param context
 * @param cache 指定缓存
 */
internal fun createCacheDataSourceFactory(
    context: Context,
    cache: Cache
): CacheDataSource.Factory {
    val cookieManager = CookieManager()
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    // Replaces the process-wide default CookieHandler on every call, which affects all requests
    // made through HttpURLConnection.
    CookieHandler.setDefault(cookieManager)//设置全局的Cookie处理
    val defaultHttpDataSourceFactory = getDefaultHttpDataSourceFactory(context)
    // A null write sink factory makes this source read from the cache without writing newly
    // fetched data into it.
    return CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(defaultHttpDataSourceFactory)
        .setCacheWriteDataSinkFactory(null)
}

internal fun buildMediaSourceFactory(
    context: Context,
    mediaItem: MediaItem,
    factory: DataSource.Factory?,
    overrideExtension: String? = null
): MediaSourceFactory {
    // RTMP goes straight to a progressive source over RtmpDataSource and ignores any supplied
    // factory.
    if (isRtmpSource(mediaItem, overrideExtension)) {
        return ProgressiveMediaSource.Factory(RtmpDataSource.Factory())
    }

    val dataSourceFactory: DataSource.Factory = factory ?: getDefaultHttpDataSourceFactory(context)

    // An item without a local URI is inferred from Uri.EMPTY, so its type then rests on
    // overrideExtension.
    val type = Util.inferContentType(
        mediaItem.localConfiguration?.uri ?: Uri.EMPTY,
        overrideExtension
    )

    // Any inferred type without a branch here throws IllegalArgumentException.
    return when (type) {
        C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory)
        C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory)
        C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)
        C.TYPE_OTHER -> {
            // The supplied factory wins. Without one, http and https URIs use the default HTTP
            // factory, and other schemes use DefaultDataSource, which can also read local sources.
            DefaultMediaSourceFactory(
                factory ?: when {
                    mediaItem.localConfiguration?.uri?.scheme == "http" -> dataSourceFactory
                    mediaItem.localConfiguration?.uri?.scheme == "https" -> dataSourceFactory
                    else -> DefaultDataSource.Factory(
                        context,
                        DefaultHttpDataSource.Factory()
                    )
                }
            )
        }
        else -> throw IllegalArgumentException("Unsupported type: $type")
    }
}
