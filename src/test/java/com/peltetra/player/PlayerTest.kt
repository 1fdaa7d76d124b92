package com.peltetra.player

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.impl.exo.ExoPlayerModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() = TestHost.addRawAudioDecoder()

    @Test
    fun preparesAndPlaysAPlaylist() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val player = IPlayer.createObserverExoPlayer<ExoPlayerModel>(activity)
        val states = mutableListOf<PlayerPlaybackState>()
        player.addListener(object : IPlayer.IListener<MediaItem, ExoPlayerModel> {
            override fun onPlaybackStateChanged(player: IPlayer<MediaItem, ExoPlayerModel>, state: PlayerPlaybackState) {
                states += state
            }
        })
        player.prepareMedias(listOf(TestModel(TestHost.wav(folder.root, "a.wav", 1000)), TestModel(TestHost.wav(folder.root, "b.wav", 2000))))
        TestHost.idleUntil { player.totalMs > 0 }
        assertEquals(1000L, player.totalMs)
        TestHost.idleUntil { player.currentIndex == 1 && player.totalMs == 2000L }
        println(states)
    }
}
