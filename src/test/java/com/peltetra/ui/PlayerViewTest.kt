/*
 * Drives an ExoRootView inside TestActivity under Robolectric, with an observer ExoPlayer and its
 * ExoPlayerViewConfig, and checks what the views do. Covered are listener registration, the video
 * aspect ratio, and vertical swipes changing volume or brightness. Horizontal swipes seek, taps
 * play, pause and toggle the bar, a long press speeds up, and the lock and speed controls are
 * checked too. setUp must build the player, set the root view as content and create the config
 * before onPlayerViewConfigCreated hands both to the child views. Gestures are made by dispatching
 * MotionEvents to root while the main looper steps, so every wait is looper time.
 */
package com.peltetra.ui

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize
import com.peltetra.player.IPlayer
import com.peltetra.player.R
import com.peltetra.player.TestActivity
import com.peltetra.player.TestHost
import com.peltetra.player.TestHost.idleFor
import com.peltetra.player.TestHost.idleUntil
import com.peltetra.player.TestModel
import com.peltetra.player.impl.exo.ExoPlayerModel
import com.peltetra.ui.view.exo.ExoPlayerBarLayout
import com.peltetra.ui.view.exo.ExoPlayerViewConfig
import com.peltetra.ui.view.exo.ExoRootView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Built once per test instance; tearDown runs it through pause, stop and destroy.
     */
    private val controller = Robolectric.buildActivity(TestActivity::class.java)
    private lateinit var player: IPlayer<MediaItem, ExoPlayerModel>
    private lateinit var config: ExoPlayerViewConfig<ExoPlayerModel>
    private lateinit var root: ExoRootView

    /**
     * The caller picks the view type; a wrong one fails with ClassCastException where the result
     * is used.
     */
    private fun <T : View> view(id: Int): T = root.findViewById(id)
    private fun text(id: Int) = view<android.widget.TextView>(id).text.toString()

    @Before
    fun setUp() {
        TestHost.addRawAudioDecoder()
        // Robolectric creates, starts, resumes and shows the activity, so root is laid out and has
        // the size the gesture coordinates use.
        controller.setup()
        val activity = controller.get()
        player = IPlayer.createObserverExoPlayer(activity)
        root = ExoRootView(activity)
        activity.setContentView(root)
        config = ExoPlayerViewConfig(player)
        root.onPlayerViewConfigCreated(player, config)
        // Lets layout and posted work finish before a test starts.
        idleFor(100)
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun play(ms: Int = 8000) {
        // Two items, a of [ms] (8 s by default) and b of 1 s, so playNext has somewhere to go.
        player.prepareMedias(listOf(TestModel(TestHost.wav(folder.root, "a.wav", ms)), TestModel(TestHost.wav(folder.root, "b.wav", 1000))))
        // A known duration and an advanced position mean playback has really started.
        idleUntil { player.totalMs > 0 && player.currentMs > 0 }
    }

    /** Touches the gesture layout: a path of points, each held for [stepMs]. */
    private fun touch(vararg points: Pair<Float, Float>, stepMs: Long = 20) {
        val target = root
        // Every event of one gesture shares this down time, as MotionEvent expects.
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            // The first point is the press; the rest are moves.
            target.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
            // Each point is held for stepMs of looper time, so gesture detectors see real timing,
            // such as the 700 ms long press.
            idleFor(stepMs)
        }
        val (x, y) = points.last()
        // The release at the last point ends the gesture.
        target.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Eleven points a tenth apart; from 0.7h to 0.3h, for example, y drops 0.04h per step over
     * about 220 ms.
     */
    private fun swipe(x0: Float, y0: Float, x1: Float, y1: Float) =
        touch(*(0..10).map { x0 + (x1 - x0) * it / 10 to y0 + (y1 - y0) * it / 10 }.toTypedArray())

    @Test
    fun rootViewHandsItsViewsThePlayerAndConfig() {
        val listeners = player.listeners
        listOf(R.id.textureView, R.id.currentMsText, R.id.totalMsText, R.id.speedView).forEach {
            // Compared by identity, so each view itself must be registered, not a wrapper.
            assertTrue(listeners.any { listener -> listener === view<View>(it) })
        }
        // After this the views must have left the player's listeners and the config's observers,
        // so a volume change shows no hint.
        root.onPlayerViewConfigDestroyed(player, config)
        assertFalse(player.listeners.any { it === view<View>(R.id.currentMsText) })
        config.currentVolume.value = 0.5f
        assertEquals(View.INVISIBLE, view<View>(R.id.centerHintText).visibility)
        // Each view removed the observers it added.
        listOf(config.currentVolume, config.screenBrightness, config.seekBarProgress, config.gestureEnable)
            .forEach { assertFalse(it.hasObservers()) }
    }

    @Test
    fun textureKeepsTheVideoAspectRatio() {
        val texture = view<com.peltetra.ui.view.exo.ExoPlayerTextureView>(R.id.textureView)
        val surface = texture.getChildAt(0) as TextureView
        (player as Player.Listener).onVideoSizeChanged(VideoSize(1600, 900))
        idleFor(100)
        // 1600 by 900 gives 1.78; the surface must match it within 0.02 and fit inside the texture
        // view.
        assertEquals(16f / 9, surface.width.toFloat() / surface.height, 0.02f)
        assertTrue(surface.width <= texture.width && surface.height <= texture.height)
    }

    @Test
    fun verticalSwipesChangeVolumeAndBrightnessWithHints() {
        val audio = controller.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Starts from a known volume so that a rise can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        val hint = view<android.widget.TextView>(R.id.centerHintText)
        val progress = view<android.widget.ProgressBar>(R.id.centerHintProgressBar)
        val height = root.height.toFloat()
        val width = root.width.toFloat()
        var shown = ""
        // Records the hint while the volume changes, because once the swipe ends the hint and
        // progress bar are hidden.
        config.currentVolume.observeForever { if (it != null) shown = hint.text.toString() + " " + progress.isShown }
        // An upward swipe on the left side raises the system music volume.
        swipe(width * 0.3f, height * 0.7f, width * 0.3f, height * 0.3f)
        assertTrue(shown, shown.matches(Regex("音量 \\d+% true")))
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 3)
        assertEquals(View.INVISIBLE, hint.visibility)
        assertEquals(View.INVISIBLE, progress.visibility)

        config.screenBrightness.observeForever { if (it != null) shown = hint.text.toString() }
        // A downward swipe on the right side lowers the window brightness to at most 0.5.
        swipe(width * 0.7f, height * 0.3f, width * 0.7f, height * 0.7f)
        assertTrue(shown, shown.startsWith("亮度 "))
        val brightness = controller.get().window.attributes.screenBrightness
        assertTrue("$brightness", brightness in 0f..0.5f)

        // The player's own volume, when asked for.
        config.isAdjustSystemVolume.value = false
        // With system volume off, the same left swipe changes player.volume; a 0.2h rise from 0.2
        // must pass 0.3.
        player.volume = 0.2f
        swipe(width * 0.3f, height * 0.7f, width * 0.3f, height * 0.5f)
        val volume = player.volume
        assertTrue("$volume", volume > 0.3f)

        // Edge touches and disabled gestures do nothing.
        swipe(2f, height * 0.7f, 2f, height * 0.2f)
        // Before this, the swipe at x = 2 near the edge was ignored; now gestures are off, so the
        // value stays as read above.
        config.gestureEnable.value = false
        swipe(width * 0.3f, height * 0.2f, width * 0.3f, height * 0.7f)
        assertEquals(volume, player.volume)
    }

    @Test
    fun horizontalSwipePreviewsAndSeeks() {
        play()
        // Paused, so currentMs moves only through the seek.
        player.pauseMedia()
        val before = player.currentMs
        var preview = ""
        // The first value of the pair is false during the drag, which is when the preview text is
        // recorded.
        config.seekBarProgress.observeForever { if (it?.first == false) preview = text(R.id.centerHintText) + " " + text(R.id.currentMsText) }
        val width = root.width.toFloat()
        // A drag over 60% of the width must move more than 2 s into the 8 s file.
        swipe(width * 0.2f, root.height * 0.5f, width * 0.8f, root.height * 0.5f)
        assertTrue(preview, preview.matches(Regex("进度 \\d+% 00:0\\d")))
        assertTrue(player.currentMs > before + 2000)
        assertEquals(View.INVISIBLE, view<View>(R.id.centerHintText).visibility)
    }

    @Test
    fun tapsPlayPauseAndLongPressSpeedsUp() {
        play()
        // Two taps 50 ms apart make a double tap; the first pair pauses and the second resumes.
        val (x, y) = root.width * 0.5f to root.height * 0.5f
        touch(x to y)
        idleFor(50)
        touch(x to y)
        idleFor(50)
        assertFalse(player.isPlaying)
        touch(x to y)
        idleFor(50)
        touch(x to y)
        idleFor(50)
        assertTrue(player.isPlaying)

        var speedWhileHeld = 0f
        // Samples the speed on each move event, that is, while the finger is still down.
        config.motionEvent.observeForever { if (it?.action == MotionEvent.ACTION_MOVE) speedWhileHeld = player.playerSpeed }
        // Two points at one spot, each held 700 ms, make a long press: 3x while held, 1x after
        // release.
        touch(x to y, x to y, stepMs = 700)
        assertEquals(3f, speedWhileHeld)
        assertEquals(1f, player.playerSpeed)
    }

    @Test
    fun barShowsOnTapAndHidesAfterFourSeconds() {
        val bar = view<ExoPlayerBarLayout>(R.id.barLayout)
        val (x, y) = root.width * 0.5f to root.height * 0.5f
        touch(x to y)
        // One tap shows the bar: translationY 0 means fully visible.
        idleFor(400)
        assertEquals(true, config.singleTapConfirmed.value)
        assertEquals(0f, bar.translationY)
        idleFor(3000)
        assertEquals(0f, bar.translationY)
        // Still shown after 3.4 s in all, but hidden after 4.9 s, when translationY equals the
        // bar's height.
        idleFor(1500)
        assertEquals(bar.height.toFloat(), bar.translationY)
        // With the bar hidden a tap shows it; the next tap hides it again.
        touch(x to y)
        idleFor(1000)
        assertEquals(0f, bar.translationY)
        touch(x to y)
        idleFor(1000)
        assertEquals(bar.height.toFloat(), bar.translationY)
    }

    @Test
    fun timeTextsFollowTicksAndModels() {
        play(12000)
        // Ticks every 100 ms drive the time texts.
        player.startTick(100)
        idleUntil { text(R.id.currentMsText) == "00:01" }
        assertEquals("00:12", text(R.id.totalMsText))
        // No idling follows, so both texts must reset to 00:00 during playNext.
        player.playNext()
        assertEquals("00:00", text(R.id.currentMsText))
        assertEquals("00:00", text(R.id.totalMsText))
    }

    @Test
    fun lockTurnsGesturesOffAndShowsOnTouch() {
        val lock = view<android.widget.ImageView>(R.id.lockView)
        // Locking turns gestures off and swaps the icon.
        lock.performClick()
        assertEquals(false, config.gestureEnable.value)
        assertEquals(17301621, shadowOf(lock.drawable).createdFromResId)
        idleFor(3500)
        assertEquals(View.INVISIBLE, lock.visibility)
        val (x, y) = root.width * 0.5f to root.height * 0.5f
        // While locked a tap shows only the lock, confirms no single tap and does not change the
        // speed.
        touch(x to y)
        idleFor(400)
        assertEquals(View.VISIBLE, lock.visibility)
        assertEquals(false, config.singleTapConfirmed.value)
        idleFor(3000)
        assertEquals(View.INVISIBLE, lock.visibility)
        assertEquals(1f, player.playerSpeed)
        lock.performClick()
        assertEquals(true, config.gestureEnable.value)
        // Unlocking turns gestures back on and restores the other icon.
        assertEquals(17301620, shadowOf(lock.drawable).createdFromResId)
    }

    @Test
    fun speedViewPicksASpeed() {
        val speed = view<android.widget.TextView>(R.id.speedView)
        assertEquals("1.0", speed.text.toString())
        speed.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list: ListView = dialog.listView
        // Picks the list's third entry, which must set the speed to 2.0, close the dialog and
        // leave a single tap confirmed.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        idleFor(100)
        assertEquals(2f, player.playerSpeed)
        assertEquals("2.0", speed.text.toString())
        assertFalse(dialog.isShowing)
        assertEquals(true, config.singleTapConfirmed.value)
    }
}
