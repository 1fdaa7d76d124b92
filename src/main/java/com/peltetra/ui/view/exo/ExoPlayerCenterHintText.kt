/*
 * Shows a centred percentage hint while the user adjusts volume, screen brightness or seek
 * progress by gesture. It subscribes to three LiveData values of the player view config when the
 * config is created and removes the same observers when it is destroyed. Each update passes
 * whether a gesture is active to setInvisible and, when a value is present, writes a label with
 * the value as a truncated percentage. All three sources write to the same view, so the most
 * recent update decides both the text and the visibility.
 */
package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet

import androidx.lifecycle.Observer
import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.impl.exo.ExoPlayerModel

import io.gitee.kotle.android.utils.setInvisible
import io.gitee.kotle.android.widget.BaseTextView

/**
 * 滑动音量  亮度 进度的时候，对应的text
 */
open class ExoPlayerCenterHintText : BaseTextView, IExoPlayerView {

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	//同一个实例用于注册和移除
	private val volumeObserver = Observer<Float?>(::onVolumeChange)
	/**
	 * Each observer is a stored bound reference so that removeObserver gets the exact instance
	 * that observeForever registered.
	 */
	private val screenBrightnessObserver = Observer<Float?>(::onScreenBrightnessChange)
	private val seekBarProgressObserver = Observer<Pair<Boolean, Float>?>(::onSeekBarProgress)

	override fun onPlayerViewConfigCreated(
		player: IPlayer<MediaItem, ExoPlayerModel>,
		config: ExoPlayerViewConfig<ExoPlayerModel>
	) {
		super.onPlayerViewConfigCreated(player, config)
		// observeForever ignores lifecycle, so these registrations stay active until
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

	fun onVolumeChange(volume: Float?) {
		// The gesture helper publishes a value during a swipe and null on release, so the argument
		// is true only while the user is swiping.
		setInvisible(volume != null)
		if (volume != null) {
			// The fraction is truncated, not rounded: 0.456 becomes "45%".
			text = "音量 ${(volume * 100).toInt()}%"
		}
	}

	fun onScreenBrightnessChange(brightness: Float?) {
		setInvisible(brightness != null)
		if (brightness != null) {
			text = "亮度 ${(brightness * 100).toInt()}%"
		}
	}

	fun onSeekBarProgress(pair: Pair<Boolean, Float>?) {
		// The flag is false while dragging and true once the seek is applied, so the argument is
		// true only mid-drag.
		setInvisible(pair != null && !pair.first)
		val progress = pair?.second ?: return
		text = "进度 ${(progress * 100).toInt()}%"
	}
}
