/*
 * Provides a playlist model and a listener recorder for the player tests. TestModel turns its file
 * into a MediaItem for playback and its optional uri into one for caching, supplies title texts,
 * and remembers the player it is attached to between the attach and detach callbacks. Recorder
 * appends one string per listener event, in call order, keeps errors in their own list and counts
 * ticks, so a test can compare a whole event sequence with one list.
 */
package com.peltetra.player

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.impl.exo.ExoPlayerModel
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** A playlist item for a local file (null: no play media), and an optional cached uri. */
data class TestModel(val file: File?, val title: String = file?.name ?: "", val cacheUri: String? = null) :
    ExoPlayerModel {
    /**
     * Set on attach and cleared on detach; it is also null before the first attach.
     */
    var attachedTo: IPlayer<MediaItem, *>? = null

    /**
     * The file's URI string starts with "file:", which MediaItem.fromUri parses as a local source.
     */
    override suspend fun getPlayMedia(scope: CoroutineScope, player: IPlayer<MediaItem, *>): MediaItem? =
        file?.let { MediaItem.fromUri(it.toURI().toString()) }

    /**
     * With no cacheUri there is nothing to cache.
     */
    override suspend fun getCacheMedia(scope: CoroutineScope, player: IPlayer<MediaItem, *>): MediaItem? =
        cacheUri?.let { MediaItem.fromUri(it) }

    override fun getCurrentContentTitle(player: IPlayer<MediaItem, *>): CharSequence = title

    /**
     * For the title "a.wav" this gives "text of a.wav".
     */
    override fun getCurrentContentText(player: IPlayer<MediaItem, *>): CharSequence = "text of $title"

    override fun onModelAttachedToPlayer(player: IPlayer<MediaItem, *>) {
        attachedTo = player
    }

    override fun onModelDetachedFromPlayer(player: IPlayer<MediaItem, *>) {
        attachedTo = null
    }
}

/** Records what a listener hears, one word an event. */
class Recorder : IPlayer.IListener<MediaItem, ExoPlayerModel> {
    val events = mutableListOf<String>()
    val errors = mutableListOf<Throwable>()
    /**
     * Ticks are only counted, so a frequent tick does not crowd the event list.
     */
    var ticks = 0

    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, ExoPlayerModel>) {
        ticks++
    }

    override fun onStopMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        events += "stop"
    }

    override fun onModelsChange(player: IPlayer<MediaItem, ExoPlayerModel>, lastModels: List<ExoPlayerModel>) {
        events += "models"
    }

    override fun onModelChange(player: IPlayer<MediaItem, ExoPlayerModel>, lastModel: ExoPlayerModel?) {
        events += "model"
    }

    override fun onStartPrepareMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        events += "start"
    }

    override fun onSuccessPrepareMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        events += "success"
    }

    override fun onPlaybackStateChanged(player: IPlayer<MediaItem, ExoPlayerModel>, state: PlayerPlaybackState) {
        // Records the state's class name, so the sequence shows which state each change reached.
        events += state::class.simpleName!!
    }

    override fun onPlayWhenReadyChanged(
        player: IPlayer<MediaItem, ExoPlayerModel>, playWhenReady: Boolean, reason: PlayerPlayWhenReady
    ) {
        // The reason is recorded by its class name next to the flag.
        events += "playWhenReady $playWhenReady ${reason::class.simpleName}"
    }

    override fun onError(player: IPlayer<MediaItem, ExoPlayerModel>, exception: Throwable) {
        // Kept as Throwables so a test can check an error's type or message.
        errors += exception
    }

    override fun onSpeedChange(player: IPlayer<MediaItem, ExoPlayerModel>, speed: Float) {
        events += "speed $speed"
    }

    override fun onAudioFocusChange(player: IPlayer<MediaItem, ExoPlayerModel>, focusChange: Int) {
        // Records the raw value; AUDIOFOCUS_LOSS, for example, gives "focus -1".
        events += "focus $focusChange"
    }
}
