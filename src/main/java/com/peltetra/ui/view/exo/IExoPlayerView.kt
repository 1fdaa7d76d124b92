/*
 * Narrows the generic player view contract to ExoPlayer's MediaItem, ExoPlayerModel and
 * ExoPlayerViewConfig. Each member only forwards to the IPlayerView default with the same
 * arguments. Implementers therefore override just the callbacks they use, and ExoRootView can hand
 * one player and config to every child through this single type.
 */
package com.peltetra.ui.view.exo

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.PlayerPlayWhenReady
import com.peltetra.player.PlayerPlaybackState
import com.peltetra.player.impl.exo.ExoPlayerModel
import com.peltetra.ui.IPlayerView
import kotlinx.coroutines.CoroutineScope

/**
 * Fixing the type parameters here lets ExoRootView pass its children straight to addListener and
 * removeListener of an IPlayer<MediaItem, ExoPlayerModel> without casts.
 */
interface IExoPlayerView: IPlayerView<MediaItem, ExoPlayerModel, ExoPlayerViewConfig<ExoPlayerModel>> {
    /**
     * An override in an implementer that skips the super call also skips the IPlayerView default
     * reached through here.
     */
    override fun onPlayerViewConfigCreated(player: IPlayer<MediaItem, ExoPlayerModel>, config: ExoPlayerViewConfig<ExoPlayerModel>)  {
        super.onPlayerViewConfigCreated(player, config)
    }

    override fun onPlayerViewConfigDestroyed(player: IPlayer<MediaItem, ExoPlayerModel>, config: ExoPlayerViewConfig<ExoPlayerModel>)  {
        super.onPlayerViewConfigDestroyed(player, config)
    }

    /**
     * ExoRootView adds a child to the player's listeners only when this returns true, so the other
     * callbacks reach a child only after it answers true here.
     */
    override fun needPlayerListener(): Boolean {
        return super.needPlayerListener()
    }

    /**
     * Being suspend and given a CoroutineScope, an implementation can wait or launch work in that
     * scope instead of blocking the caller.
     */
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

    /**
     * lastModel is nullable, so an implementation must handle a null value before reading it.
     */
    override fun onModelChange(player: IPlayer<MediaItem, ExoPlayerModel>, lastModel: ExoPlayerModel?) {
        super.onModelChange(player, lastModel)
    }

    /**
     * lastModels arrives as a list that may be empty, so an implementation must not assume it
     * holds an entry.
     */
    override fun onModelsChange(player: IPlayer<MediaItem, ExoPlayerModel>, lastModels: List<ExoPlayerModel>) {
        super.onModelsChange(player, lastModels)
    }

    override fun onStopMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onStopMedia(player)
    }

    override fun onPlayWhenReadyChanged(player: IPlayer<MediaItem, ExoPlayerModel>, playWhenReady: Boolean, reason: PlayerPlayWhenReady) {
        super.onPlayWhenReadyChanged(player, playWhenReady, reason)
    }

    override fun onPlaybackStateChanged(player: IPlayer<MediaItem, ExoPlayerModel>, state: PlayerPlaybackState) {
        super.onPlaybackStateChanged(player, state)
    }

    /**
     * The Throwable comes through unchanged, so an implementation can inspect its type to choose a
     * reaction.
     */
    override fun onError(player: IPlayer<MediaItem, ExoPlayerModel>, exception: Throwable) {
        super.onError(player, exception)
    }

    override fun onVideoSizeChange(player: IPlayer<MediaItem, ExoPlayerModel>, width: Int, height: Int, unAppliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        super.onVideoSizeChange(player, width, height, unAppliedRotationDegrees, pixelWidthHeightRatio)
    }

    override fun onSpeedChange(player: IPlayer<MediaItem, ExoPlayerModel>, speed: Float) {
        super.onSpeedChange(player, speed)
    }

    override fun onAudioFocusChange(player: IPlayer<MediaItem, ExoPlayerModel>, focusChange: Int) {
        super.onAudioFocusChange(player, focusChange)
    }

}
