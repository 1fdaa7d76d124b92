/*
 * Shows the current media's total duration as formatted text in a text view that plugs into the
 * player's view callbacks. The text is set to a zero time when the view is built and again
 * whenever the model changes. It is then overwritten from the player's total length on every tick.
 * The view keeps the shared view config only between the config-created and config-destroyed
 * callbacks. Every other callback it overrides just calls the base implementation.
 */
package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.PlayerPlayWhenReady
import com.peltetra.player.PlayerPlaybackState
import com.peltetra.player.impl.exo.ExoPlayerModel

import io.gitee.kotle.android.utils.getCountTimeByLong
import io.gitee.kotle.android.widget.BaseTextView

import kotlinx.coroutines.CoroutineScope

/**
 * 总时长ui
 */
class ExoPlayerTotalMsText : BaseTextView, IExoPlayerView {
    /**
     * Non-null only between onPlayerViewConfigCreated and onPlayerViewConfigDestroyed, and null
     * before and after that window.
     */
    private var config: ExoPlayerViewConfig<ExoPlayerModel>? = null

    constructor(context: Context) : super(context) {
        // All three constructors set the zero-time text, so the view never shows an empty label
        // before the first tick.
        setDefaultText()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setDefaultText()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setDefaultText()
    }

    /**
     * Returns true unconditionally, so this view asks to be registered for player callbacks,
     * including the ticks that drive its text.
     */
    override fun needPlayerListener(): Boolean = true

    override fun onModelChange(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        lastModel: ExoPlayerModel?
    ) {
        super.onModelChange(player, lastModel)
        // Runs after the base handling and resets the label to zero, so the previous model's
        // duration is not shown while the new one loads; the next onTick replaces it.
        setDefaultText()
    }

    private fun setDefaultText() {
        text = getCountTimeByLong(0)
    }

    override fun onPlayerViewConfigCreated(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigCreated(player, config)
        // Keeps a reference so that the view holds the config for as long as it is alive.
        this.config = config
    }

    override fun onPlayerViewConfigDestroyed(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigDestroyed(player, config)
        // Drops the reference when the config is destroyed so the view does not keep it past its
        // lifetime.
        this.config = null
    }

    override suspend fun onTick(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, ExoPlayerModel>
    ) {
        super.onTick(scope, player)
        // Re-reads player.totalMs on every tick rather than caching it, so the label follows any
        // change in the reported length; the text changes only here, in onModelChange and in the
        // constructors.
        text = getCountTimeByLong(player.totalMs)
    }

    override fun onStartPrepareMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        // This and the overrides below only delegate to the base behaviour and leave the label
        // untouched.
        super.onStartPrepareMedia(player)
    }

    override fun onSuccessPrepareMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onSuccessPrepareMedia(player)
    }

    override fun onRenderedFirstFrame(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onRenderedFirstFrame(player)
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

    override fun onError(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        exception: Throwable
    ) {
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

    override fun onAudioFocusChange(player: IPlayer<MediaItem, ExoPlayerModel>, focusChange: Int) {
        super.onAudioFocusChange(player, focusChange)
    }

}
