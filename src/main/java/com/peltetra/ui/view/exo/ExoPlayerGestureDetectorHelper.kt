/*
 * Turns touch gestures on the player view into player actions and publishes their state through
 * the shared view config. A vertical swipe on the left side changes volume, and on the right side
 * it changes screen brightness. A horizontal swipe previews and then applies a seek. Taps toggle
 * playback or the controls flag, and a long press plays at triple speed until the finger lifts.
 * Every gesture writes a LiveData value while it runs and clears or finalises it on ACTION_UP, and
 * the hint and time views react to those values.
 */
package com.peltetra.ui.view.exo

import android.view.MotionEvent
import android.view.View

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.impl.exo.ExoPlayerModel
import com.peltetra.ui.setScreenBrightnessSlide
import com.peltetra.ui.setVolume
import com.peltetra.ui.view.PlayerGestureDetectorHelper

open class ExoPlayerGestureDetectorHelper(
    private val view: View,
    private val config: ExoPlayerViewConfig<ExoPlayerModel>
) : PlayerGestureDetectorHelper(view) {

    /**
     * A long press plays at this speed; onTouchEvent restores the previous speed when the touch
     * ends.
     */
    private val longPressedSpeed = 3f
    private val player: IPlayer<MediaItem, ExoPlayerModel>
        get() = config.player

    override fun swipeLeft(totalDistance: Float, currentOffset: Float, action: Int) {
        super.swipeLeft(totalDistance, currentOffset, action)
        val swipePercentage = getSwipePercentage(currentOffset, false)
        val isAdjustSystemVolume = config.isAdjustSystemVolume.value ?: true
        // When system volume is off, the swipe fraction is added to the player volume and clamped
        // to 0..1: 0.5 plus an offset of 60 px on a 600 px view gives 0.6.
        val currentVolume = if (isAdjustSystemVolume) {
            // 改变系统声音大小的
            view.setVolume(swipePercentage)
        } else {
            // 改变ExoPlayer的声音
            (player.volume + swipePercentage).coerceAtLeast(0f).coerceAtMost(1f).apply {
                player.volume = this
            }
        }
        config.currentVolume.value = currentVolume
        if (action == MotionEvent.ACTION_UP) {
            // Clearing after publishing the final value signals the end of the gesture to the
            // observing hint view.
            config.currentVolume.value = null
        }
    }

    override fun swipeRight(totalDistance: Float, currentOffset: Float, action: Int) {
        super.swipeRight(totalDistance, currentOffset, action)
        // 改变屏幕的亮度
        val percentage = getSwipePercentage(currentOffset, isHorizontal = false)
        config.screenBrightness.value = view.setScreenBrightnessSlide(percentage)
        if (action == MotionEvent.ACTION_UP) {
            config.screenBrightness.value = null
        }
    }

    /**
     * The position at the start of the drag, in ms; a value of 0 means no seek gesture is active.
     */
    private var lastPlayMs = 0L
    override fun swipeHorizontal(totalDistance: Float, currentOffset: Float, action: Int) {
        super.swipeHorizontal(totalDistance, currentOffset, action)
        if (action == MotionEvent.ACTION_DOWN) {
            // The start position is recorded only when the duration is known, so a drag over
            // unknown-length media never seeks. A start position of exactly 0 also leaves the
            // gesture inactive.
            if (player.totalMs > 0) {
                lastPlayMs = player.currentMs
            }
        }
        if (lastPlayMs > 0) {
            // The whole-view swipe is scaled by the allowed maximum, or by the full duration when
            // none is set.
            val allowMax = config.allMaxSeekProgressMs.value ?: player.totalMs
            val swipePercentage = getSwipePercentage(totalDistance, true)
            // The target is measured from the start position and clamped to 0..1: start 30000,
            // swipe 0.1, max and total 100000 gives (30000 - 10000) / 100000 = 0.2.
            val percentage =
                ((lastPlayMs - swipePercentage * allowMax) / player.totalMs).let {
                    when {
                        it <= 0 -> 0f
                        it >= 1 -> 1f
                        else -> it
                    }
                }
            // False marks a preview, which stops the time text's ticks and shows the target
            // position instead.
            config.seekBarProgress.value = false to percentage

            if (action == MotionEvent.ACTION_UP) {
                player.seekPercentage(percentage)
                config.seekBarProgress.value = true to percentage
                // Resetting the start position ignores later move events until the next
                // ACTION_DOWN records a new one.
                lastPlayMs = 0
            }
        }
    }

    /**
     * Converts a pixel distance into a fraction of the view's width for horizontal swipes or its
     * height for vertical ones.
     */
    private fun getSwipePercentage(totalDistance: Float, isHorizontal: Boolean): Float =
        totalDistance / if (isHorizontal) {
            view.width
        } else {
            view.height
        }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        val enableDoubleClick = config.enableDoubleClick.value ?: true
        if (enableDoubleClick) {
            if (player.isPlaying) {
                player.pauseMedia()
            } else {
                player.playMedia()
            }
        }
        // When double click is disabled, false is returned so that the event is not reported as
        // consumed.
        return enableDoubleClick
    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        val singleTapConfirmed = config.singleTapConfirmed
        // A null value counts as false, so the first tap sets the flag to true.
        singleTapConfirmed.value = !(singleTapConfirmed.value ?: false)
        return true
    }

    private var lastSpeed: Float? = null
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every raw event is published, and the value is cleared on UP or CANCEL so that observers
        // see when the touch ends.
        config.motionEvent.value = event
        if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
            config.motionEvent.value = null
            // lastSpeed is set only by onLongPress, so the speed is restored only after a long
            // press changed it.
            lastSpeed?.let {
                lastSpeed = null
                // 恢复原来的播放速度
                player.playerSpeed = it
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onLongPress(e: MotionEvent?) {
        super.onLongPress(e)
        // 长按加速3倍
        val speed = player.playerSpeed
        // When the player is already at triple speed, nothing is saved, so lifting the finger
        // leaves the speed unchanged.
        if (longPressedSpeed != speed) {
            lastSpeed = speed
            player.playerSpeed = longPressedSpeed
        }
    }
}
