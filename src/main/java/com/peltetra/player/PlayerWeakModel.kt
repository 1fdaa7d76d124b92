package com.peltetra.player

/**
 * 唤醒模式，用来唤醒 CPU 和 WIFI
 */
sealed class PlayerWeakModel {
    /** 不使用唤醒锁. */
    object WAKE_MODE_NONE : PlayerWeakModel()

    /** 本地唤醒锁 */
    object WAKE_MODE_LOCAL : PlayerWeakModel()

    /** 远程唤醒锁 */
    object WAKE_MODE_NETWORK : PlayerWeakModel()
}
