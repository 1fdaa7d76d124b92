/*
 * Adapts an ExoPlayer to the BasePlayer contract, turning ExoPlayer callbacks into the library's
 * listener events and state enums. The wrapped player is built lazily from the config, and this
 * class registers itself as the player's listener. Preparing media takes two steps.
 * onStartPrepareMedia asks the config for cached media and falls back to the play media;
 * finishPrepareMedia then sets the source and either prepares it at once or waits for
 * changePlayStatus(true). The nullable isPrepare flag is the state that links these steps.
 */
package com.peltetra.player.impl.exo

import android.app.Notification
import android.content.Context
import android.view.TextureView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.video.VideoSize
import com.peltetra.player.IPlayer
import com.peltetra.player.NullPlayerMediaException
import com.peltetra.player.PlayerPlaybackState
import com.peltetra.player.PlayerWeakModel
import com.peltetra.player.createCacheDataSourceFactory
import com.peltetra.player.getPlayerPlayWhenReady
import com.peltetra.player.download.getExoPlayerCache
import com.peltetra.player.impl.BasePlayer
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

open class ExoPlayerImpl<Model : ExoPlayerModel>(context: Context, private val exoPlayerConfig: ExoPlayerConfig<Model>) :
    BasePlayer<MediaItem, Model>(context, exoPlayerConfig), Player.Listener {

    /**
     * The ExoPlayer is created on first access, so any member that touches player builds it, even
     * the volume getter or release. The listener is added once, at creation.
     */
    private val player: ExoPlayer by lazy {
        exoPlayerConfig.createRealPlayer(context, this@ExoPlayerImpl).apply {
            addListener(this@ExoPlayerImpl)
        }
    }

    // null while preparing, false when prepared without auto play
    private var isPrepare: Boolean? = null

    /**
     * The three position getters return 0 while isPrepareMediaJob() is true. max also clamps
     * negative values, such as an unknown duration reported as C.TIME_UNSET, to 0.
     */
    override val currentMs: Long
        get() = if (isPrepareMediaJob()) 0 else max(0L, player.currentPosition)

    override val bufferedMs: Long
        get() = if (isPrepareMediaJob()) 0 else max(0L, player.bufferedPosition)

    override val totalMs: Long
        get() = if (isPrepareMediaJob()) 0 else max(0L, player.duration)

    /**
     * Reflects the requested play state, not actual playback, so it stays true while buffering or
     * before prepare.
     */
    override val isPlaying: Boolean
        get() = player.playWhenReady

    override val isBuffering: Boolean
        get() = player.playbackState == Player.STATE_BUFFERING

    override var volume: Float
        get() = player.volume
        set(value) {
            player.volume = value
        }

    override var playerSpeed: Float
        get() = player.playbackParameters.speed
        set(value) {
            player.setPlaybackParameters(PlaybackParameters(value))
            // Listeners are copied with toList() first, so a callback that adds or removes
            // listeners does not disturb the loop. The same pattern is used for every dispatch
            // below.
            listeners.toList().forEach { it.onSpeedChange(this, value) }
        }

    /**
     * Maps each library wake mode one-to-one onto ExoPlayer's constant.
     */
    override fun setWakeMode(model: PlayerWeakModel) {
        player.setWakeMode(
            when (model) {
                PlayerWeakModel.WAKE_MODE_NONE -> C.WAKE_MODE_NONE
                PlayerWeakModel.WAKE_MODE_LOCAL -> C.WAKE_MODE_LOCAL
                PlayerWeakModel.WAKE_MODE_NETWORK -> C.WAKE_MODE_NETWORK
            }
        )
    }

    override fun setForegroundMode(foregroundMode: Boolean) {
        player.setForegroundMode(foregroundMode)
    }

    override fun changePlayStatus(isPlaying: Boolean) {
        super.changePlayStatus(isPlaying)
        player.playWhenReady = isPlaying
        // Only the deferred path prepares here. false means finishPrepareMedia set a source
        // without preparing it. null (still preparing) and true (already prepared) skip the call,
        // and mediaItemCount > 0 requires a source to be set.
        if (isPlaying && isPrepare == false && player.mediaItemCount > 0) {
            player.prepare()
        }
    }

    override fun seekPositionMs(positionMs: Long) {
        // Negative positions are ignored without notice.
        if (positionMs >= 0) {
            player.seekTo(positionMs)
        }
    }

    override fun seekPercentage(percentage: Float) {
        // Example: totalMs 200000 and percentage 0.25 seek to 50000 ms. A zero duration or a
        // percentage outside 0..1 does nothing.
        if (totalMs > 0 && percentage in 0F..1F) {
            this.seekPositionMs((totalMs * percentage).toLong())
        }
    }

    override suspend fun onStartPrepareMedia(
        scope: CoroutineScope,
        model: Model,
        autoPlay: Boolean,
        positionMs: Long
    ) {
        // Resetting to null marks a prepare in progress, so changePlayStatus will not call prepare
        // before finishPrepareMedia decides.
        isPrepare = null
        val cacheMedia = config.getCacheMedia(scope, this@ExoPlayerImpl, model)
        // A cache data source factory is built only when cached media exists. Otherwise it stays
        // null and the config builds the source.
        val cacheDataSourceFactory = cacheMedia?.let {
            createCacheDataSourceFactory(
                context,
                context.getExoPlayerCache(config.getCacheDir(this@ExoPlayerImpl), config.getCacheMaxSize(this@ExoPlayerImpl))
            )
        }
        if (cacheMedia != null) {
            finishPrepareMedia(cacheMedia, model, autoPlay, positionMs, cacheDataSourceFactory)
        } else {
            finishPrepareMedia(
                config.getPlayMedia(scope, this@ExoPlayerImpl, model),
                model,
                autoPlay,
                positionMs,
                cacheDataSourceFactory
            )
        }
    }

    private fun finishPrepareMedia(
        mediaItem: MediaItem?,
        model: Model,
        autoPlay: Boolean,
        positionMs: Long,
        dataSourceFactory: DataSource.Factory?
    ) {
        // The config calls above suspend, so the current model may have changed meanwhile. A
        // result for an old model is dropped and isPrepare stays null.
        if (currentModel != model) return
        if (mediaItem == null) {
            listeners.toList().forEach {
                it.onError(this@ExoPlayerImpl, NullPlayerMediaException("onCallPlayMedia is null result"))
            }
            return
        }
        listeners.toList().forEach { it.onSuccessPrepareMedia(this) }
        // With a cache factory, DefaultMediaSourceFactory reads through it. Without one, the
        // config builds the source using the override extension for this model.
        player.setMediaSource(
            if (dataSourceFactory != null) DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem)
            else exoPlayerConfig.onBuildMediaSource(
                context,
                this@ExoPlayerImpl,
                mediaItem,
                dataSourceFactory,
                config.getOverrideExtension(this@ExoPlayerImpl, model)
            )
        )
        // Auto play sets playWhenReady, prepares, and then seeks to the start position.
        if (autoPlay) {
            isPrepare = true
            playMedia()
            player.prepare()
            seekPositionMs(positionMs)
        } else {
            // The source is set but not prepared. prepare() waits until changePlayStatus(true),
            // and starts at the position given here.
            isPrepare = false
            pauseMedia()
            seekPositionMs(positionMs)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        // Listeners hear the error once, from onPlayerErrorChanged, which gets every new error too.
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {
        super.onPlayerErrorChanged(error)
        // A null error means the error was cleared, so nothing is reported.
        error ?: return
        listeners.toList().forEach {
            it.onError(this@ExoPlayerImpl, error)
        }
    }

    override fun setPlayerNotification(
        id: Int,
        channel: String,
        onNotification: (Int, Notification, Boolean) -> Unit
    ) {
        // The config receives the underlying ExoPlayer to drive the notification.
        exoPlayerConfig.onPlayerNotification(context, id, channel, player, this@ExoPlayerImpl, onNotification)
    }

    override fun stopPlayerNotification() {
        exoPlayerConfig.stopPlayerNotification(this@ExoPlayerImpl)
    }

    override fun attachView(view: TextureView?) {
        player.setVideoTextureView(view)
    }

    override fun stopMedia() {
        super.stopMedia()
        player.stop()
    }

    /**
     * The base class is released before the player. Because player is lazy, releasing an instance
     * that never touched it creates the player only to release it.
     */
    override fun release() {
        super.release()
        player.release()
    }

    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        listeners.toList().forEach { it.onRenderedFirstFrame(this@ExoPlayerImpl) }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        super.onVideoSizeChanged(videoSize)
        listeners.toList().forEach {
            it.onVideoSizeChange(
                this@ExoPlayerImpl, videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees,
                videoSize.pixelWidthHeightRatio
            )
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        // STATE_ENDED runs config.onPlayEnded before listeners hear the change. Any other
        // unexpected value maps to UN_KNOW.
        val state = when (playbackState) {
            Player.STATE_IDLE -> PlayerPlaybackState.STATE_IDLE
            Player.STATE_BUFFERING -> PlayerPlaybackState.STATE_BUFFERING
            Player.STATE_READY -> PlayerPlaybackState.STATE_READY
            Player.STATE_ENDED -> {
                config.onPlayEnded(this@ExoPlayerImpl)
                PlayerPlaybackState.STATE_ENDED
            }
            else -> PlayerPlaybackState.UN_KNOW
        }
        listeners.toList().forEach {
            it.onPlaybackStateChanged(this@ExoPlayerImpl, state)
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        // Listeners get isPlaying read back from the player, not the callback argument, with the
        // reason converted by getPlayerPlayWhenReady.
        listeners.toList().forEach {
            it.onPlayWhenReadyChanged(
                this@ExoPlayerImpl,
                isPlaying,
                getPlayerPlayWhenReady(reason)
            )
        }
    }
}
