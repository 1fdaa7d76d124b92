/*
 * Maps ExoPlayer's play-when-ready change reason codes onto PlayerPlayWhenReady objects, one
 * object per known reason.
 */
package com.peltetra.player

import com.google.android.exoplayer2.Player

/**
 * Any other integer maps to UN_KNOW instead of throwing, so callers always get a value.
 */
internal fun getPlayerPlayWhenReady(@Player.PlayWhenReadyChangeReason state: Int) = when (state) {
    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> PlayerPlayWhenReady.AUDIO_BECOMING_NOISY
    Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> PlayerPlayWhenReady.END_OF_MEDIA_ITEM
    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> PlayerPlayWhenReady.USER_REQUEST
    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> PlayerPlayWhenReady.AUDIO_FOCUS_LOSS
    Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> PlayerPlayWhenReady.REMOTE
    else -> PlayerPlayWhenReady.UN_KNOW
}
