package com.peltetra.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import java.util.WeakHashMap
import kotlin.math.roundToInt

/**
 * The level that each view last set. The stream takes whole steps, so the swipe's fraction is kept
 * between calls, unless the volume was changed elsewhere meanwhile.
 */
private val volumeLevels = WeakHashMap<View, Float>()

/**
 * Changes the system music volume by [percentage] (a swipe as a fraction of the view's height),
 * clamped to 0..1, and returns the new level as 0..1.
 */
fun View.setVolume(percentage: Float): Float {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
    val index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    val last = volumeLevels[this]?.takeIf { (it * max).roundToInt() == index } ?: (index / max)
    val level = (last + percentage).coerceIn(0f, 1f)
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (level * max).roundToInt(), 0)
    volumeLevels[this] = level
    return level
}

/**
 * Changes the window's screen brightness by [percentage] (a swipe as a fraction of the view's
 * height), from the system brightness while the window follows it, clamped to 0..1, and returns
 * the new level as 0..1.
 */
fun View.setScreenBrightnessSlide(percentage: Float): Float {
    val window = context.findActivity()?.window
    val current = window?.attributes?.screenBrightness?.takeIf { it >= 0f }
        ?: (Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f)
    val level = (current + percentage).coerceIn(0f, 1f)
    window?.attributes = window?.attributes?.apply { screenBrightness = level }
    return level
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
