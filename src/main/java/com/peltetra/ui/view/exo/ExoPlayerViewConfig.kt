/*
 * Per-player view configuration for the Exo player UI that views share. It holds a replaceable
 * factory for the gesture helper and a set of observable LiveData values. Each LiveData is built
 * the first time it is read. It starts with no value until someone posts or sets one.
 */
package com.peltetra.ui.view.exo

import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.MutableLiveData

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.impl.exo.ExoPlayerModel
import com.peltetra.ui.BasePlayerViewConfig
import com.peltetra.ui.view.PlayerGestureDetectorHelper

import io.gitee.kotle.android.delegate.unsafeLazy

/**
 *
 * @desc play ui 配置文件
 */
open class ExoPlayerViewConfig<Model : ExoPlayerModel>(player: IPlayer<MediaItem, Model>) :
    BasePlayerViewConfig<MediaItem, Model>(player) {
    /**
     * A mutable factory, so callers can assign their own helper builder; the default passes the
     * view and this config to ExoPlayerGestureDetectorHelper.
     */
    var playerGestureDetectorHelper: (view: View) -> PlayerGestureDetectorHelper = {
        @Suppress("UNCHECKED_CAST")
        ExoPlayerGestureDetectorHelper(
            it,
            this@ExoPlayerViewConfig as ExoPlayerViewConfig<ExoPlayerModel>
        )
    }
    /**
     * Each LiveData below is created lazily on first access, and its value stays null until first
     * set.
     */
    val gestureEnable: MutableLiveData<Boolean>
            by unsafeLazy { MutableLiveData() }
    val currentVolume: MutableLiveData<Float>
            by unsafeLazy { MutableLiveData() }
    val isAdjustSystemVolume: MutableLiveData<Boolean>
            by unsafeLazy { MutableLiveData() }
    val screenBrightness: MutableLiveData<Float>
            by unsafeLazy { MutableLiveData() }
    val enableDoubleClick: MutableLiveData<Boolean>
            by unsafeLazy { MutableLiveData() }
    val singleTapConfirmed: MutableLiveData<Boolean>
            by unsafeLazy { MutableLiveData() }
    val motionEvent: MutableLiveData<MotionEvent>
            by unsafeLazy { MutableLiveData() }
    /**
     * A Boolean paired with a Float progress value; both are carried together in one update.
     */
    val seekBarProgress: MutableLiveData<Pair<Boolean, Float>>
            by unsafeLazy { MutableLiveData() }
    val allMaxSeekProgressMs: MutableLiveData<Long>
            by unsafeLazy { MutableLiveData() }
}
