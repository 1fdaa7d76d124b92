/*
 * Stand-in for the io.gitee.kotle Android utilities, which no registry here serves: only the
 * members that this library calls, written from those calls.
 */
package io.gitee.kotle.android.utils

import androidx.core.app.NotificationChannelCompat
import io.gitee.kotle.android.BaseGlobalConst

/**
 * A duration in ms as a clock text: "mm:ss", or "h:mm:ss" from one hour on.
 */
fun getCountTimeByLong(ms: Long): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    val hours = seconds / 3600
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, seconds % 3600 / 60, seconds % 60)
    } else {
        "%02d:%02d".format(seconds / 60, seconds % 60)
    }
}

/**
 * The application's notification channel with this id, or null when there is none.
 */
fun getNotificationChannel(channelId: String): NotificationChannelCompat? =
    BaseGlobalConst.notificationManagerCompat.getNotificationChannelCompat(channelId)

@JvmName("getNotificationChannelOf")
fun String.getNotificationChannel(): NotificationChannelCompat? = getNotificationChannel(this)
