package com.peltetra.player.download

import android.content.Context
import android.os.Environment
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.peltetra.player.getDefaultHttpDataSourceFactory
import java.io.File
import java.util.concurrent.Executors

/**
 * One SimpleCache per directory path. SimpleCache locks its folder, so a second instance on the
 * same path would fail.
 */
private val cacheMap: HashMap<String, Cache> by lazy {
    hashMapOf()
}

/**
 * Download work runs on one pool with one thread per available processor, shared by every
 * download manager.
 */
private val downloadExecutor by lazy {
    Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
}

/**
 * Throws when the external files directory is unavailable, because getExternalFilesDir returns
 * null then.
 */
fun Context.getDefaultExoCacheDir() =
    getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + "/default_exo_player_cache"

/**
 * maxBytes only takes effect when the cache for path is first created. Later calls return that
 * cache with its original limit.
 */
fun Context.getExoPlayerCache(
    path: String = getDefaultExoCacheDir(),
    maxBytes: Long = Long.MAX_VALUE
): Cache {
    val value = cacheMap.get(path)
    if (value != null) {
        return value
    }
    val newCache = SimpleCache(
        File(path), LeastRecentlyUsedCacheEvictor(maxBytes), StandaloneDatabaseProvider(
            applicationContext
        )
    )
    cacheMap.put(path, newCache)
    return newCache

}

fun Context.deleteExoPlayerCache(
    path: String = getDefaultExoCacheDir()
) {
    // A loaded instance is released and dropped, so the next getExoPlayerCache opens an empty
    // cache. The folder is deleted whether its cache was loaded or not.
    cacheMap.remove(path)?.release()
    SimpleCache.delete(File(path), StandaloneDatabaseProvider(applicationContext))
}


fun Context.getExoDownloadManage(
    path: String = getDefaultExoCacheDir(),
    maxBytes: Long = Long.MAX_VALUE
): DownloadManager {
    val databaseProvider = StandaloneDatabaseProvider(applicationContext)
    val downloadCache = getExoPlayerCache(path, maxBytes)
    return DownloadManager(
        applicationContext,
        databaseProvider,
        downloadCache,
        getDefaultHttpDataSourceFactory(applicationContext),
        downloadExecutor
    )
}
