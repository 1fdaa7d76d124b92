/*
 * Requests and releases audio focus through AudioManagerCompat, with subclasses building the focus
 * request around the listener passed in. The built request is stored so that the same request can
 * be abandoned later.
 */
package com.peltetra.player

import android.content.Context
import android.media.AudioManager
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

abstract class AudioFocusHelperCompat(
    context: Context,
    private val audioFocusListener: AudioManager.OnAudioFocusChangeListener
) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Stays null until requestAudioFocus runs, so abandonAudioFocus does nothing before then. Each
     * later request replaces it.
     */
    private var audioFocusRequestCompat: AudioFocusRequestCompat? = null

    fun requestAudioFocus(): Int = buildFocusRequest(audioFocusListener).let {
        audioFocusRequestCompat = it
        AudioManagerCompat.requestAudioFocus(audioManager, it)
    }

    fun abandonAudioFocus() {
        audioFocusRequestCompat?.let {
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, it)
        }
    }

    abstract fun buildFocusRequest(
        audioFocusListener: AudioManager.OnAudioFocusChangeListener
    ): AudioFocusRequestCompat
}
