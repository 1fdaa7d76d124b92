package com.peltetra.player

/**
 * playWhenReady 改变的原因
 */
sealed class PlayerPlayWhenReady {
    /** [Player.play] or [Player.pause]. */
    object USER_REQUEST : PlayerPlayWhenReady()

    /** 音频焦点丢失（如来电）.停止状态*/
    object AUDIO_FOCUS_LOSS : PlayerPlayWhenReady()

    /**.停止状态 音频输出改变（如拔出耳机）.*/
    object AUDIO_BECOMING_NOISY : PlayerPlayWhenReady()

    /** 播放由远程手动暂停（远程端）.停止状态*/
    object REMOTE : PlayerPlayWhenReady()

    /**.停止状态 End of media item.*/
    object END_OF_MEDIA_ITEM : PlayerPlayWhenReady()

    /** 未知.*/
    object UN_KNOW : PlayerPlayWhenReady()
}
