/*
 * Turns one uri string into a playlist item: its play media is a MediaItem built from the uri, and
 * the uri itself is its title.
 */
package com.peltetra.example

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.impl.exo.ExoPlayerModel
import kotlinx.coroutines.CoroutineScope

/** A playlist item for one media uri. */
data class ExampleModel(val uri: String) : ExoPlayerModel {
    override suspend fun getPlayMedia(scope: CoroutineScope, player: IPlayer<MediaItem, *>): MediaItem =
        MediaItem.fromUri(uri)

    override fun getCurrentContentTitle(player: IPlayer<MediaItem, *>): CharSequence = uri
}
