/*
 * Exercises the ExoPlayer-backed IPlayer under Robolectric: lifecycle observation, playlist
 * preparation and its listener events, errors, prepare cancellation, autoplay, cached media,
 * playback controls, playlist editing and index rules, ticks and audio focus. Each player from
 * player() reports to one shared Recorder, whose event strings the assertions match, and is
 * released after the test. setUp registers the raw audio decoder before every test, and TestHost's
 * idleUntil and idleFor move the looper and clock so asynchronous steps finish between assertions.
 */
package com.peltetra.player

import android.content.Context
import android.media.AudioManager
import android.view.TextureView
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.peltetra.player.TestHost.app
import com.peltetra.player.TestHost.url
import com.peltetra.player.TestHost.idleFor
import com.peltetra.player.TestHost.idleUntil
import com.peltetra.player.TestHost.wav
import com.peltetra.player.download.getDefaultExoCacheDir
import com.peltetra.player.download.getExoPlayerCache
import com.peltetra.player.impl.BasePlayer
import com.peltetra.player.impl.exo.ExoPlayerConfig
import com.peltetra.player.impl.exo.ExoPlayerModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Shared by every player a test makes; events, errors and ticks accumulate, so tests clear
     * them before checking a later step.
     */
    private val recorder = Recorder()
    private val players = mutableListOf<IPlayer<MediaItem, ExoPlayerModel>>()

    @Before
    fun setUp() = TestHost.addRawAudioDecoder()

    @After
    fun tearDown() = players.forEach { it.release() }

    private fun player(config: ExoPlayerConfig<ExoPlayerModel> = ExoPlayerConfig()) =
        IPlayer.createByExoPlayer(app, config).also {
            it.addListener(recorder)
            players += it
        }

    /**
     * The wav is named after the model, for example model("a") plays a.wav, and its title, as the
     * playlist test shows, is "a.wav".
     */
    private fun model(name: String, ms: Int = 1000) = TestModel(wav(folder.root, "$name.wav", ms))

    @Test
    fun observerPlayerFollowsItsActivityAndFragment() {
        // setup() takes the activity through create, start and resume, so the observer player
        // begins with a resumed host.
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        var destroyed = 0
        val config = object : ExoPlayerConfig<ExoPlayerModel>() {
            override fun onDestroy(player: IPlayer<MediaItem, ExoPlayerModel>) {
                super.onDestroy(player)
                destroyed++
            }
        }
        val player = IPlayer.createObserverExoPlayer(controller.get(), config)
        player.addListener(recorder)
        val model = model("a", 3000)
        player.prepareMedias(listOf(model))
        player.startTick(100)
        // Waits for a known duration and for more than one tick, so both playback and ticking are
        // running before the lifecycle is driven.
        idleUntil { player.totalMs > 0 && recorder.ticks > 1 }
        assertTrue(player.isPlaying)
        assertSame(player, model.attachedTo)

        // Stopping the activity pauses the player and halts ticks, so the count stays the same
        // over 500 ms; start() lets ticks resume.
        controller.pause().stop()
        assertFalse(player.isPlaying)
        val ticks = recorder.ticks
        idleFor(500)
        assertEquals(ticks, recorder.ticks)
        controller.start()
        idleFor(500)
        assertTrue(recorder.ticks > ticks)

        // Destroying the activity calls config.onDestroy once, detaches the model and cancels the
        // player's coroutine scope.
        controller.pause().stop().destroy()
        assertEquals(1, destroyed)
        assertNull(model.attachedTo)
        assertFalse(player.coroutineScope.isActive)

        // The same config serves a player bound to a fragment; removing the fragment destroys that
        // player, so destroyed reaches 2.
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup()
        val fragment = Fragment()
        activity.get().supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        IPlayer.createObserverExoPlayer(fragment, config)
        activity.get().supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertEquals(2, destroyed)
    }

    @Test
    fun preparesAPlaylistAndTellsListeners() {
        val player = player()
        player.prepareMedias(listOf(model("a"), model("b", 2000)))
        idleUntil { "STATE_READY" in recorder.events }
        // The first five events keep this order, and buffering is reported before ready.
        assertEquals(listOf("stop", "models", "model", "start", "success"), recorder.events.take(5))
        assertTrue("playWhenReady true USER_REQUEST" in recorder.events)
        assertTrue(recorder.events.indexOf("STATE_BUFFERING") < recorder.events.indexOf("STATE_READY"))
        // The first item's duration is 1000 ms; once it ends, index 1 plays with its 2000 ms
        // duration.
        assertEquals(1000L, player.totalMs)
        // The end of an item plays the next one.
        idleUntil { player.currentIndex == 1 && player.totalMs == 2000L }
        assertTrue(player.isPlaying)
        assertEquals(emptyList<Throwable>(), recorder.errors)
    }

    @Test
    fun aNullPlayMediaIsAnError() {
        val player = player()
        player.prepareMedias(listOf(TestModel(null)))
        idleUntil { recorder.errors.isNotEmpty() }
        // A model whose play media is null is reported as NullPlayerMediaException, and the
        // prepare never reports success.
        assertTrue(recorder.errors.single() is NullPlayerMediaException)
        assertFalse("success" in recorder.events)

        // A playback error is told once.
        recorder.errors.clear()
        player.prepareMedias(listOf(TestModel(java.io.File(folder.root, "missing.wav"))))
        idleUntil { recorder.errors.isNotEmpty() }
        // The extra 100 ms gives a repeated report time to arrive, and single() fails if one did.
        idleFor(100)
        assertTrue(recorder.errors.single() is PlaybackException)
    }

    @Test
    fun aNewerPrepareCancelsTheOlderOneQuietly() {
        val player = player()
        val file = wav(folder.root, "a.wav", 1000)
        // Play media found after 300 ms; out of cancellation's reach when not cancellable.
        fun slow(cancellable: Boolean) = object : ExoPlayerModel {
            override suspend fun getPlayMedia(scope: CoroutineScope, player: IPlayer<MediaItem, *>): MediaItem {
                if (cancellable) delay(300) else withContext(NonCancellable) { delay(300) }
                return MediaItem.fromUri(file.toURI().toString())
            }
        }
        // Timeline: the cancellable prepare starts at 0 ms and is cancelled at 100 ms; the
        // non-cancellable one starts at 100 ms, is cancelled at 200 ms and still finishes its
        // delay at 400 ms; the last prepare starts at 200 ms.
        player.prepareMedias(listOf(slow(true)))
        idleFor(100)
        val model = slow(false)
        player.prepareMedias(listOf(model))
        idleFor(100)
        player.prepareMedias(listOf(model))
        // The cancelled prepare ends at 400 ms; the latest one runs until 500 ms.
        idleFor(250)
        // At 450 ms the prepare started at 200 ms is still waiting, so a prepare job is reported;
        // neither cancelled prepare raises an error.
        assertTrue((player as BasePlayer<*, *>).isPrepareMediaJob())
        idleUntil { "STATE_READY" in recorder.events }
        assertEquals(emptyList<Throwable>(), recorder.errors)
    }

    @Test
    fun withoutAutoPlayTheFirstPlayPrepares() {
        val player = player()
        // With autoPlay false, nothing starts or buffers within 300 ms; playMedia then prepares
        // and plays from 500 ms.
        player.prepareMedias(listOf(model("a", 3000)), autoPlay = false, positionMs = 500)
        idleFor(300)
        assertFalse("start" in recorder.events)
        assertFalse("STATE_BUFFERING" in recorder.events)
        assertFalse(player.isPlaying)
        player.playMedia()
        idleUntil { "STATE_READY" in recorder.events }
        assertEquals(3000L, player.totalMs)
        assertTrue(player.currentMs >= 500)
    }

    @Test
    fun cachedMediaWinsAndPlaysThroughTheCache() {
        wav(folder.root, "c.wav", 1000)
        val server = TestHost.serve(folder.root)
        val uri = server.url("c.wav")
        val cache = app.getExoPlayerCache(app.getDefaultExoCacheDir())
        TestHost.fill(cache, uri)
        // The server is stopped before the player exists, so the 1000 ms duration can only come
        // from the bytes filled into the default cache.
        server.stop(0)
        val player = player()
        // No play media: only the cached media can play.
        player.prepareMedias(listOf(TestModel(null, cacheUri = uri)))
        idleUntil { "STATE_READY" in recorder.events || recorder.errors.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), recorder.errors)
        assertEquals(1000L, player.totalMs)
    }

    @Test
    fun controlsPlayback() {
        val player = player()
        // These settings are applied before prepare, and the assertions below check that playback
        // works with them in place.
        player.attachView(TextureView(app))
        player.setWakeMode(PlayerWeakModel.WAKE_MODE_LOCAL)
        player.setForegroundMode(true)
        var buffering = false
        player.addListener(object : IPlayer.IListener<MediaItem, ExoPlayerModel> {
            override fun onPlaybackStateChanged(player: IPlayer<MediaItem, ExoPlayerModel>, state: PlayerPlaybackState) {
                // isBuffering is read inside the callback, while the reported state is buffering.
                if (state == PlayerPlaybackState.STATE_BUFFERING) buffering = player.isBuffering
            }
        })
        player.prepareMedias(listOf(model("a", 4000)))
        idleUntil { "STATE_READY" in recorder.events }
        assertTrue(buffering)
        assertFalse(player.isBuffering)
        assertTrue(player.isPlaying)
        player.pauseMedia()
        assertFalse(player.isPlaying)
        // Half of the 4000 ms item gives 2000 ms; the later seek to -1 leaves the position at 3000
        // ms.
        player.seekPercentage(0.5f)
        assertEquals(2000L, player.currentMs)
        player.seekPositionMs(3000)
        assertEquals(3000L, player.currentMs)
        player.seekPositionMs(-1)
        assertEquals(3000L, player.currentMs)
        // Waits until buffering covers at least the 3000 ms seek position.
        idleUntil { player.bufferedMs >= 3000 }
        player.volume = 0.5f
        assertEquals(0.5f, player.volume)
        player.playerSpeed = 2f
        assertEquals(2f, player.playerSpeed)
        assertTrue("speed 2.0" in recorder.events)
        player.playMedia()
        assertTrue(player.isPlaying)
        player.stopMedia()
        // stopMedia ends with STATE_IDLE as the last recorded event.
        idleUntil { recorder.events.last() == "STATE_IDLE" }
        assertFalse(player.isPlaying)
    }

    @Test
    fun movesThroughThePlaylist() {
        val player = player()
        val models = listOf(model("a"), model("b"), model("c"))
        // Three items starting at index 0; each playNext moves one step forward until the last.
        player.prepareMedias(models, startIndex = 0)
        assertTrue(player.isFirstMedia())
        player.playNext()
        assertEquals(1, player.currentIndex)
        assertSame(models[1], player.currentModel)
        player.playNext()
        assertTrue(player.isLastMedia())
        // Past the end only stops.
        player.playNext()
        // playNext at the last index leaves the index at 2.
        assertEquals(2, player.currentIndex)
        player.playPrevious()
        assertEquals(1, player.currentIndex)
        player.setCurrentIndex(0, play = true)
        assertSame(models[0], player.currentModel)
        idleUntil { "STATE_READY" in recorder.events }
        assertEquals(1000L, player.totalMs)

        val extra = model("d")
        player.addPlayModel(extra)
        player.addPlayModels(listOf(model("e")))
        player.addPlayModels(0, listOf(model("f")))
        // d and e go to the end and f to the front: f, a, b, c, d, e.
        assertEquals(6, player.currentModels.size)
        player.removePlayModel(extra)
        player.removePlayModel(0)
        // Removing d by model and f by index 0 leaves a, b, c, e.
        assertEquals(listOf("a.wav", "b.wav", "c.wav", "e.wav"), player.currentModels.map { (it as TestModel).title })
    }

    @Test
    fun playlistIndexRules() {
        val player = player()
        val models = listOf(model("a"), model("b"), model("c"))
        player.prepareMedias(models, startIndex = 1)
        idleUntil { "STATE_READY" in recorder.events }

        // The current index only plays or pauses and seeks.
        recorder.events.clear()
        // Asking for the current index with play false raises no model event: the player only
        // pauses and seeks to 500 ms.
        player.setCurrentIndex(1, positionMs = 500, play = false)
        assertFalse("model" in recorder.events)
        assertFalse(player.isPlaying)
        assertEquals(500L, player.currentMs)

        // An index out of range stops and prepares nothing.
        player.setCurrentIndex(7, play = true)
        assertFalse("model" in recorder.events)
        // Index 7 is out of range, so the current index stays 1.
        assertEquals(1, player.currentIndex)

        // addPlayModel clamps its index. Models added or removed before the current one keep it current.
        val first = model("first")
        val last = model("last")
        // -2 is clamped to 0 and 99 to the end; b stays current while the inserts shift its index.
        player.addPlayModel(-2, first)
        player.addPlayModel(99, last)
        assertSame(first, player.currentModels.first())
        assertSame(last, player.currentModels.last())
        assertSame(models[1], player.currentModel)
        player.removePlayModel(first)
        player.removePlayModel(0)
        assertSame(models[1], player.currentModel)

        // A removal out of range changes nothing.
        recorder.events.clear()
        // 42 is past the end, so no models event is recorded.
        player.removePlayModel(42)
        assertFalse("models" in recorder.events)

        // updateModels rejects an index out of range, and keeps playing a model that only moved.
        player.updateModels(models, 3)
        assertEquals(3, player.currentModels.size)
        val current = player.currentModel
        // The current model moves to index 1 of a two-item list, and index 1 names it, so no model
        // event is raised.
        player.updateModels(listOf(models[2], current!!), 1)
        assertFalse("model" in recorder.events)
        assertSame(current, player.currentModel)
        // Index 2 names c, a different model, so a model event is raised even with play false.
        player.updateModels(models, 2, play = false)
        assertTrue("model" in recorder.events)
        assertSame(models[2], player.currentModel)
    }

    @Test
    fun ticksUntilStopped() {
        val player = player()
        player.startTick(100)
        idleFor(1000)
        // A 100 ms period over 1000 ms gives about 10 ticks; the range 5..11 allows for timing
        // slack.
        assertTrue(recorder.ticks in 5..11)
        player.stopTick()
        val ticks = recorder.ticks
        idleFor(500)
        assertEquals(ticks, recorder.ticks)
        // A zero period is refused with IllegalArgumentException.
        assertTrue(runCatching { player.startTick(0) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun followsAudioFocus() {
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val shadow = shadowOf(audioManager)
        val player = player()
        // With forced audio focus enabled, starting playback makes the player request focus, which
        // the shadow records.
        player.setAudioForceEnable(true)
        player.prepareMedias(listOf(model("a", 3000)))
        idleUntil { "STATE_READY" in recorder.events }
        assertTrue(player.isPlaying)
        val request = shadow.lastAudioFocusRequest
        assertNotNull(request)

        // A focus loss pauses the player and is recorded with its code, and a later gain resumes
        // playing.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(player.isPlaying)
        assertTrue("focus ${AudioManager.AUDIOFOCUS_LOSS}" in recorder.events)
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(player.isPlaying)

        // Refused focus keeps the player paused.
        player.pauseMedia()
        // A refused focus request keeps playMedia from starting playback; a granted one lets it
        // play.
        shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        player.playMedia()
        assertFalse(player.isPlaying)

        shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        player.playMedia()
        assertTrue(player.isPlaying)
        // Turning forced focus off gives focus up, which the shadow records as an abandoned
        // request.
        player.setAudioForceEnable(false)
        assertNotNull(shadow.lastAbandonedAudioFocusRequest)
    }
}
