/*
 * Checks downloading and the player cache under Robolectric. The first test sends commands through
 * IExoPlayerModelDownload, and each command reaches ExoPlayerDownloadService only when deliver
 * hands over the intents Robolectric recorded. It then waits on the download index for each state
 * change, with files served from a temporary folder by a local server. The second test checks that
 * getExoPlayerCache returns one cache per folder and that deleteExoPlayerCache empties a loaded
 * cache and removes an unloaded one.
 */
package com.peltetra.player

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.peltetra.player.TestHost.app
import com.peltetra.player.TestHost.url
import com.peltetra.player.TestHost.idleUntil
import com.peltetra.player.download.ExoPlayerDownloadService
import com.peltetra.player.download.IExoPlayerModelDownload
import com.peltetra.player.download.deleteExoPlayerCache
import com.peltetra.player.download.getDefaultExoCacheDir
import com.peltetra.player.download.getExoPlayerCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Start ids keep rising across deliveries, so each command gets a new id, as a running service
     * would.
     */
    private var startId = 0

    /** The host's part: hands each intent sent to the download service to it. */
    private fun ServiceController<ExoPlayerDownloadService>.deliver() {
        // generateSequence stops at the first null, that is once no started-service intent is
        // left; each intent is run with flags 0 and the next start id.
        generateSequence { shadowOf(app).nextStartedService }.forEach { withIntent(it).startCommand(0, ++startId) }
    }

    @Test
    fun downloadsThroughTheDownloadService() {
        // The host's part: a validated network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // A capability set holding VALIDATED is attached to the active network, so a download that
        // requires a network can start.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        TestHost.wav(folder.root, "a.wav", 1000)
        TestHost.wav(folder.root, "b.wav", 1000)
        val server = TestHost.serve(folder.root)

        val downloads = IExoPlayerModelDownload.instance<ExoPlayerDownloadService>(app)
        downloads.addDownload("a", Uri.parse(server.url("a.wav")))
        val service = Robolectric.buildService(ExoPlayerDownloadService::class.java).create()
        service.deliver()
        idleUntil { downloads.getDownload("a")?.state == Download.STATE_COMPLETED }
        assertEquals(16044L, downloads.getDownload("a")!!.bytesDownloaded)
        // The service posted a foreground notification while the download ran.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The download service creates this notification channel.
        assertNotNull(notifications.getNotificationChannel("exo_player_download"))

        // Downloads are paused globally, and b is added with stop reason 3; both the global resume
        // and resumeDownload("b") happen before b is seen to complete.
        downloads.pauseDownloads()
        downloads.addDownload("b", Uri.parse(server.url("b.wav")), stopReason = 3)
        service.deliver()
        idleUntil { downloads.getDownload("b")?.state == Download.STATE_STOPPED }
        downloads.resumeDownloads()
        downloads.resumeDownload("b")
        service.deliver()
        idleUntil { downloads.getDownload("b")?.state == Download.STATE_COMPLETED }
        // Stopping a completed download records reason 5; the next assertions show that b still
        // counts as completed.
        downloads.stopDownload("b", 5)
        service.deliver()
        idleUntil { downloads.getDownload("b")?.stopReason == 5 }
        assertEquals(listOf("a", "b"), downloads.getAllDownload().map { it.request.id }.sorted())
        assertEquals(listOf("a", "b"), downloads.getDownloads(Download.STATE_COMPLETED).map { it.request.id }.sorted())
        // getDownloads takes several states; no download is queued or failed at this point.
        assertEquals(emptyList<Download>(), downloads.getDownloads(Download.STATE_QUEUED, Download.STATE_FAILED))

        downloads.removeDownload("a")
        service.deliver()
        // Removal reaches the index only after the service runs the command, hence the wait.
        idleUntil { downloads.getDownload("a") == null }
        downloads.removeAllDownloads()
        service.deliver()
        idleUntil { downloads.getAllDownload().isEmpty() }
        server.stop(0)
    }

    @Test
    fun keepsOneCachePerFolderAndDeletesIt() {
        val path = app.getDefaultExoCacheDir()
        assertTrue(path.endsWith("/default_exo_player_cache"))
        val cache = app.getExoPlayerCache()
        // The same folder gives back the same instance, and another folder a different one.
        assertSame(cache, app.getExoPlayerCache(path))
        assertNotSame(cache, app.getExoPlayerCache(folder.newFolder().path))

        TestHost.wav(folder.root, "c.wav", 1000)
        val server = TestHost.serve(folder.root)
        val uri = server.url("c.wav")
        TestHost.fill(cache, uri)
        // A cache that an earlier run left, not loaded now.
        val left = folder.newFolder()
        // SimpleCache allows one instance per folder at a time, so this one is released after
        // filling and the folder stays on disk only.
        SimpleCache(left, NoOpCacheEvictor(), StandaloneDatabaseProvider(app)).apply { TestHost.fill(this, uri) }.release()
        server.stop(0)
        // The default cache holds only the uri it was filled with, keyed by the uri string.
        assertEquals(setOf(uri), app.getExoPlayerCache(path).keys)

        // The no-argument form clears the default cache: its keys go empty and no .exo span file
        // stays in its folder.
        app.deleteExoPlayerCache()
        assertEquals(emptySet<String>(), app.getExoPlayerCache(path).keys)
        assertNull(java.io.File(path).listFiles()?.firstOrNull { it.name.endsWith(".exo") })
        // For a folder that no loaded cache uses, the whole folder is deleted.
        app.deleteExoPlayerCache(left.path)
        assertFalse(left.exists())
    }
}
