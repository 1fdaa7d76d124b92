/*
 * Renders player video into a TextureView and keeps it sized to the video's aspect ratio. The
 * TextureView is created lazily and added to this RatioLayout as a full-size child the first time
 * it is read. That first read happens when the view config is created and the surface is attached
 * to the player. Each video size report then sets the layout's child ratio to width over height.
 * The other player callbacks only forward to the interface defaults.
 */
package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.ViewGroup
import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.PlayerPlayWhenReady
import com.peltetra.player.PlayerPlaybackState
import com.peltetra.player.impl.exo.ExoPlayerModel
import io.gitee.kotle.android.view.RatioLayout
import kotlinx.coroutines.CoroutineScope

class ExoPlayerTextureView : RatioLayout, IExoPlayerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Because it is lazy, the TextureView is built and added as a MATCH_PARENT child at most once,
     * on first access. Reading it anywhere earlier would add it at that point instead.
     */
    private val textureView by lazy {
        TextureView(context).apply {
            this@ExoPlayerTextureView.addView(
                this,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    override fun needPlayerListener(): Boolean = true


    override fun onPlayerViewConfigCreated(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigCreated(player, config)
        // This is the first read of textureView, so it both inserts the view into the layout and
        // hands it to the player for video output.
        player.attachView(textureView)
    }

    /**
     * Only forwards to the default, as do all overrides from onTick onward.
     */
    override fun onPlayerViewConfigDestroyed(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigDestroyed(player, config)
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
        // The ratio is width divided by height as floats. A 1920x1080 video gives about 1.778, and
        // a 720x1280 portrait video gives 0.5625.
        setChildRatio(width.toFloat() / height)
    }

    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, ExoPlayerModel>) {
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



    override fun onSpeedChange(player: IPlayer<MediaItem, ExoPlayerModel>, speed: Float) {
        super.onSpeedChange(player, speed)
    }

    override fun onAudioFocusChange(player: IPlayer<MediaItem, ExoPlayerModel>, focusChange: Int) {
        super.onAudioFocusChange(player, focusChange)
    }
}
