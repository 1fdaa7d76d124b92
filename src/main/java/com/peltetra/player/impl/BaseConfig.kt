/*
 * Holds the default per-config player state: one listener list, one model list, a current index
 * and a main-thread coroutine scope, each created on first use. The same objects are returned
 * whatever player is passed, so players sharing a config share this state. Audio focus is handled
 * by a helper that asks for transient focus for music media and reports focus changes to the given
 * callback. Ended playback moves on through the player's playNext, caching uses the default
 * directory with no size cap, and subclasses must supply requireModel.
 */
package com.peltetra.player.impl

import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import com.peltetra.player.AudioFocusHelperCompat
import com.peltetra.player.IPlayer
import com.peltetra.player.download.getDefaultExoCacheDir
import io.gitee.kotle.android.delegate.unsafeLazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

abstract class BaseConfig<Media, Model : IPlayer.IModel<Media>> : IPlayer.IConfig<Media, Model> {

    /**
     * Callers get this exact list, not a copy, so adding or removing listeners through
     * getListeners changes the config's own state.
     */
    private val _listeners : MutableList<IPlayer.IListener<Media, Model>> by unsafeLazy { arrayListOf() }
    private val _models : MutableList<Model> by unsafeLazy { arrayListOf() }
    /**
     * -1 marks that no model is selected yet; setCurrentIndex stores any value without checking it
     * against the model list size.
     */
    private var _currentIndex = -1
    private val _coroutineScope by unsafeLazy {
        MainScope()
    }

    override fun getListeners(player: IPlayer<Media, Model>): MutableList<IPlayer.IListener<Media, Model>> {
        return _listeners
    }

    override fun getModels(player: IPlayer<Media, Model>): MutableList<Model> {
        return _models
    }

    override fun getCurrentIndex(player: IPlayer<Media, Model>): Int {
        return _currentIndex
    }

    override fun setCurrentIndex(player: IPlayer<Media, Model>, index: Int) {
        _currentIndex = index
    }

    override fun requireModel(player: IPlayer<Media, Model>): Model {
        // Always throws, so any config used to create models must override this.
        throw IllegalArgumentException("需要子类自定义Config，重写此函数")
    }

    override fun getCoroutineScope(player: IPlayer<Media, Model>): CoroutineScope {
        return _coroutineScope
    }

    override fun onCreateAudioFocusHelper(
        player: IPlayer<Media, Model>,
        onFocusChange: (focusChange : Int) -> Unit
    ) : AudioFocusHelperCompat? {
        val listener = AudioManager.OnAudioFocusChangeListener { focusChange -> onFocusChange(focusChange) }
        // The focus request built below passes the outer listener, which forwards every focus
        // change to onFocusChange.
        return object : AudioFocusHelperCompat(player.context, listener) {
            override fun buildFocusRequest(audioFocusListener: AudioManager.OnAudioFocusChangeListener): AudioFocusRequestCompat {
                return AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(AudioAttributesCompat.Builder()
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .build())
                    .setOnAudioFocusChangeListener(listener)
                    .build()
            }
        }
    }

    override fun onRequestAudioFocus(player: IPlayer<Media, Model>, result: Int?): Boolean {
        // A null result counts as granted, so playback goes ahead when no focus request result is
        // available.
        if (result == null) return true
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    override fun onPlayEnded(player: IPlayer<Media, Model>) {
        player.playNext(0, true)
    }

    override fun getCacheDir(player: IPlayer<Media, Model>): String {
        return player.context.getDefaultExoCacheDir()
    }

    override fun getCacheMaxSize(player: IPlayer<Media, Model>): Long {
        // Long.MAX_VALUE leaves the cache size effectively unbounded.
        return Long.MAX_VALUE
    }

    override fun onDestroy(player: IPlayer<Media, Model>) {

    }
}
