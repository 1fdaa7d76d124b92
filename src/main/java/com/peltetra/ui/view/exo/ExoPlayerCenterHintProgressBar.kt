/*
 * Shows one progress bar that mirrors whichever of volume, screen brightness or seek progress the
 * player view config last changed. Observers are attached with observeForever in
 * onPlayerViewConfigCreated and detached with the same instances in onPlayerViewConfigDestroyed.
 * Each value is a fraction scaled by the bar's max.
 */
package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

import androidx.lifecycle.Observer

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.impl.exo.ExoPlayerModel

import io.gitee.kotle.android.utils.isInvisible

open class ExoPlayerCenterHintProgressBar : ProgressBar, IExoPlayerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    //同一个实例用于注册和移除
    private val volumeObserver = Observer<Float?> { onVolumeChange(it) }
    private val screenBrightnessObserver = Observer<Float?> { onScreenBrightnessChange(it) }
    private val seekBarProgressObserver = Observer<Pair<Boolean, Float>?> { onSeekBarProgress(it) }

    override fun onPlayerViewConfigCreated(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigCreated(player, config)
        // observeForever has no lifecycle owner, so these stay attached until
        // onPlayerViewConfigDestroyed removes them.
        config.currentVolume.observeForever(volumeObserver)
        config.screenBrightness.observeForever(screenBrightnessObserver)
        config.seekBarProgress.observeForever(seekBarProgressObserver)
    }

    override fun onPlayerViewConfigDestroyed(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigDestroyed(player, config)
        config.currentVolume.removeObserver(volumeObserver)
        config.screenBrightness.removeObserver(screenBrightnessObserver)
        config.seekBarProgress.removeObserver(seekBarProgressObserver)
    }

    open fun onVolumeChange(volume: Float?) {
        isInvisible = volume != null
        volume?.also {
            // Example: with max 100, 0.35 gives 35; toInt truncates, so 0.999 gives 99.
            progress = (it * max).toInt()
        }
    }

    open fun onScreenBrightnessChange(brightness: Float?) {
        // The flag is set the same way as for volume: it depends only on whether a value is
        // present.
        isInvisible = brightness != null
        brightness?.also {
            progress = (it * max).toInt()
        }
    }

    open fun onSeekBarProgress(pair: Pair<Boolean, Float>?) {
        // Unlike the other two handlers, null sets the flag to false here; a pair sets it to the
        // opposite of its Boolean.
        isInvisible = if (pair == null) false else !pair.first
        // The safe call guards only against a null pair, because the Float inside a pair is never
        // null.
        pair?.second?.also {
            progress = (it * max).toInt()
        }
    }
}
