/*
 * Routes touch events on this frame layout through a gesture helper supplied by the player view
 * config, and falls back to normal view touch handling when the helper does not consume an event.
 * The helper is created once when the config is created. The config's gestureEnable live data is
 * then observed forever, so its value drives the helper's enableGesture flag. On config
 * destruction the same observer instance is removed and the helper is dropped, so touches go
 * straight to default handling again.
 */
package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.lifecycle.Observer
import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.PlayerPlayWhenReady
import com.peltetra.player.PlayerPlaybackState
import com.peltetra.player.impl.exo.ExoPlayerModel
import com.peltetra.ui.view.PlayerGestureDetectorHelper

import io.gitee.kotle.android.widget.BaseFrameLayout

import kotlinx.coroutines.CoroutineScope

/**
 * 包含【手势识别器】功能的布局
 */
open class ExoPlayerGestureDetectorLayout : BaseFrameLayout, IExoPlayerView {

    /**
     * Null until a config is created and again after it is destroyed; while it is null,
     * onTouchEvent treats every event as not handled by gestures.
     */
    private var gestureDetector: PlayerGestureDetectorHelper? = null

    //同一个实例用于注册和移除
    private val gestureEnableObserver = Observer<Boolean?>(::onGestureEnableCall)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A missing helper and a false result are treated the same, so before the config exists
        // each event falls through to super.
        val gesture = gestureDetector?.onTouchEvent(event) ?: false
        // Only a true result from the helper skips the default handling; otherwise super decides,
        // so exactly one of the two paths answers each event.
        return if (!gesture) {
            super.onTouchEvent(event)
        } else {
            gesture
        }
    }

    override fun onPlayerViewConfigCreated(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigCreated(player, config)
        // This guard stops a second creation without a destroy in between from replacing the
        // helper and registering the observer again.
        if (gestureDetector == null) {
            gestureDetector = config.playerGestureDetectorHelper(this)
            // observeForever is not tied to a lifecycle, so this stays active until the removal in
            // onPlayerViewConfigDestroyed; LiveData also delivers any value already set right
            // away, which syncs enableGesture at once.
            config.gestureEnable.observeForever(gestureEnableObserver)
        }
    }

    override fun onPlayerViewConfigDestroyed(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigDestroyed(player, config)
        config.gestureEnable.removeObserver(gestureEnableObserver)
        // Resetting to null lets a later onPlayerViewConfigCreated pass the guard, build a fresh
        // helper and register the observer again.
        gestureDetector = null
    }

    private fun onGestureEnableCall(enable: Boolean?) {
        // A null value disables gestures, so touches then go to the default handling.
        gestureDetector?.enableGesture = enable ?: false
    }


    /**
     * This override and the callbacks below only forward to the inherited implementations, so
     * playback, model and tick events behave as if this layout did not override them.
     */
    override fun needPlayerListener(): Boolean {
        return super.needPlayerListener()
    }

    override suspend fun onTick(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, ExoPlayerModel>
    ) {
        super.onTick(scope, player)
    }

    override fun onStartPrepareMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onStartPrepareMedia(player)
    }

    override fun onSuccessPrepareMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onSuccessPrepareMedia(player)
    }

    override fun onRenderedFirstFrame(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onRenderedFirstFrame(player)
    }

    override fun onModelChange(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        lastModel: ExoPlayerModel?
    ) {
        super.onModelChange(player, lastModel)
    }

    override fun onModelsChange(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        lastModels: List<ExoPlayerModel>
    ) {
        super.onModelsChange(player, lastModels)
    }

    override fun onStopMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onStopMedia(player)
    }

    override fun onPlayWhenReadyChanged(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        playWhenReady: Boolean,
        reason: PlayerPlayWhenReady
    ) {
        super.onPlayWhenReadyChanged(player, playWhenReady, reason)
    }

    override fun onPlaybackStateChanged(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        state: PlayerPlaybackState
    ) {
        super.onPlaybackStateChanged(player, state)
    }

    override fun onError(player: IPlayer<MediaItem, ExoPlayerModel>, exception: Throwable) {
        super.onError(player, exception)
    }

    override fun onVideoSizeChange(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        width: Int,
        height: Int,
        unAppliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        super.onVideoSizeChange(
            player,
            width,
            height,
            unAppliedRotationDegrees,
            pixelWidthHeightRatio
        )
    }

    override fun onSpeedChange(player: IPlayer<MediaItem, ExoPlayerModel>, speed: Float) {
        super.onSpeedChange(player, speed)
    }

    override fun onAudioFocusChange(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        focusChange: Int
    ) {
        super.onAudioFocusChange(player, focusChange)
    }


}
