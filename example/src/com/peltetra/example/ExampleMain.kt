/*
 * Runs ExampleActivity under Robolectric on the files named in a system property until playback is
 * done or a time limit passes. The paths become absolute file uris in the intent, setup() takes
 * the activity through its start-up callbacks, and a second listener on the activity's player
 * decides when to stop. Idling is done by TestHost until the done flag or 60 s of uptime, after
 * which the activity is taken down in lifecycle order.
 */
package com.peltetra.example

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.PlayerPlaybackState
import com.peltetra.player.TestHost
import com.peltetra.player.impl.exo.ExoPlayerModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the example under Robolectric, its host, on the media files named in the system property
 * example.media (comma separated), until the playlist ends, an error comes or 60 s of play pass.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {

    @Test
    fun run() {
        TestHost.addRawAudioDecoder()
        // For example "a.wav,,b.wav" yields two uris because the blank piece is dropped; an absent
        // property gives "", which splits into one blank piece and so an empty list.
        val uris = System.getProperty("example.media").orEmpty().split(',').filter { it.isNotBlank() }
            .map { File(it).absoluteFile.toURI().toString() }
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putStringArrayListExtra(ExampleActivity.EXTRA_URIS, ArrayList(uris))
        val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        var ended = 0
        // With no uris, nothing will end, so done starts true and the wait returns on its first
        // check.
        var done = uris.isEmpty()
        controller.get().player.addListener(object : IPlayer.IListener<MediaItem, ExoPlayerModel> {
            override fun onPlaybackStateChanged(player: IPlayer<MediaItem, ExoPlayerModel>, state: PlayerPlaybackState) {
                // Counts every STATE_ENDED report; done turns true once the count reaches the
                // number of uris and stays true after that.
                if (state == PlayerPlaybackState.STATE_ENDED) ended++
                done = done || ended == uris.size
            }

            override fun onError(player: IPlayer<MediaItem, ExoPlayerModel>, exception: Throwable) {
                done = true
            }
        })
        val start = android.os.SystemClock.uptimeMillis()
        // The predicate ends the run after 60 s of uptime since start; timeoutMs is a separate,
        // larger bound given to idleUntil.
        TestHost.idleUntil(timeoutMs = 120_000) { done || android.os.SystemClock.uptimeMillis() - start > 60_000 }
        // Pause, stop and destroy follow the lifecycle order, so the observer player sees the
        // activity go away as it would on a device.
        controller.pause().stop().destroy()
        println("destroyed")
    }
}
