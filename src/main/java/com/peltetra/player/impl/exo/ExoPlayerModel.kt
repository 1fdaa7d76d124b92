package com.peltetra.player.impl.exo

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer

/**
 * 播放列表的数据对象，ExoPlayer 播放的媒体为 [MediaItem]；由使用方实现
 */
interface ExoPlayerModel : IPlayer.IModel<MediaItem>
