package com.peltetra.player

/**
 * 播放器当前资源状态
 */
sealed class PlayerPlaybackState {
    /** 空闲状态 .*/
    object STATE_IDLE : PlayerPlaybackState()

    /** 正在缓冲，暂时不能立即播放 .*/
    object STATE_BUFFERING : PlayerPlaybackState()

    /** 当前可以立即执行播放 .*/
    object STATE_READY : PlayerPlaybackState()

    /** 全部播放完毕 .*/
    object STATE_ENDED : PlayerPlaybackState()

    /** 未知 .*/
    object UN_KNOW : PlayerPlaybackState()
}
