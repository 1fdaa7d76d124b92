/*
 * Checks the playback notification from start to end. A config hands the player a media session
 * that the test records and whose releases it counts. After a 3000 ms wav titled Song is prepared,
 * setPlayerNotification posts notification 7 on channel "playback" and passes it to the callback.
 * The test then shows that posting again keeps the same session and that the session's token
 * controls the player. Finally, stopPlayerNotification removes the notification and onDestroy
 * releases the session once.
 */
package com.peltetra.player

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.TestHost.app
import com.peltetra.player.TestHost.idleUntil
import com.peltetra.player.impl.exo.ExoPlayerConfig
import com.peltetra.player.impl.exo.ExoPlayerModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun postsAndRemovesThePlaybackNotification() {
        TestHost.addRawAudioDecoder()
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val sessions = mutableListOf<MediaSessionCompat>()
        var released = 0
        val config = object : ExoPlayerConfig<ExoPlayerModel>() {
            // Every session the player asks for is recorded in sessions, and each release of one
            // raises released.
            override fun getMediaSessionCompat(context: Context, iPlayer: IPlayer<MediaItem, ExoPlayerModel>) =
                object : MediaSessionCompat(context, "test") {
                    override fun release() {
                        released++
                        super.release()
                    }
                }.also { sessions += it }
        }
        val player = IPlayer.createByExoPlayer(app, config)
        player.prepareMedias(listOf(TestModel(TestHost.wav(folder.root, "a.wav", 3000), title = "Song")))
        // A known duration shows the media is prepared before the notification is requested.
        idleUntil { player.totalMs > 0 }

        var posted: Notification? = null
        // The callback receives the notification id, the notification and a third value the test
        // ignores; the id is checked on every post.
        player.setPlayerNotification(7, "playback") { id, notification, _ ->
            assertEquals(7, id)
            posted = notification
        }
        idleUntil { posted != null }
        assertNotNull(notificationManager.getNotificationChannel("playback"))
        // Title and text are read from the notification's extras, where NotificationCompat stores
        // them.
        assertEquals("Song", posted!!.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals("text of Song", posted!!.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        assertNotNull(shadowOf(notificationManager).getNotification(7))

        // Shown again, the notification keeps its media session.
        posted = null
        // posted was cleared just before, so the wait below sees this second post and not the
        // first.
        player.setPlayerNotification(7, "playback") { _, notification, _ -> posted = notification }
        idleUntil { posted != null }
        // Still one session: the second setPlayerNotification reused the one it already had.
        assertEquals(1, sessions.size)

        // The media session drives the player.
        val token = posted!!.extras.getParcelable<android.media.session.MediaSession.Token>(Notification.EXTRA_MEDIA_SESSION)
        val controller = MediaControllerCompat(app, MediaSessionCompat.Token.fromToken(token))
        assertTrue(player.isPlaying)
        // The transport command reaches the player asynchronously, so the test idles until it
        // pauses.
        controller.transportControls.pause()
        idleUntil { !player.isPlaying }

        player.stopPlayerNotification()
        idleUntil { shadowOf(notificationManager).getNotification(7) == null }
        assertNull(shadowOf(notificationManager).getNotification(7))
        // Removing the notification leaves the player paused; it does not restart playback.
        assertFalse(player.isPlaying)
        player.onDestroy()
        // onDestroy released the one session exactly once.
        assertEquals(1, released)
    }
}
