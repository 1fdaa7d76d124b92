package com.peltetra.player

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.impl.exo.ExoPlayerModel
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** A playlist item for a local file; a null file gives no play media. */
data class TestModel(val file: File?, val title: String = file?.name ?: "") : ExoPlayerModel {
    override suspend fun getPlayMedia(scope: CoroutineScope, player: IPlayer<MediaItem, *>): MediaItem? =
        file?.let { MediaItem.fromUri(it.toURI().toString()) }

    override fun getCurrentContentTitle(player: IPlayer<MediaItem, *>): CharSequence = title

    override fun getCurrentContentText(player: IPlayer<MediaItem, *>): CharSequence = "text of $title"
}
