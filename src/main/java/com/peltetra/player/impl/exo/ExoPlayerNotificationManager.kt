/*
 * Lets the library create ExoPlayer's notification manager as its own type. The class passes every
 * constructor argument to PlayerNotificationManager unchanged. Its Builder reads the fields set
 * through the base builder's setters, creates the channel when a channel name resource was given,
 * and returns this subclass. Both classes are open, so users can extend either one.
 */
package com.peltetra.player.impl.exo

import android.content.Context
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil

/**
 * 通知栏播放器：ExoPlayer 的 [PlayerNotificationManager]，由 [Builder] 创建
 */
open class ExoPlayerNotificationManager(
    context: Context,
    channelId: String,
    notificationId: Int,
    mediaDescriptionAdapter: MediaDescriptionAdapter,
    notificationListener: NotificationListener?,
    customActionReceiver: CustomActionReceiver?,
    smallIconResourceId: Int,
    playActionIconResourceId: Int,
    pauseActionIconResourceId: Int,
    stopActionIconResourceId: Int,
    rewindActionIconResourceId: Int,
    fastForwardActionIconResourceId: Int,
    previousActionIconResourceId: Int,
    nextActionIconResourceId: Int,
    groupKey: String?
) : PlayerNotificationManager(
    context, channelId, notificationId, mediaDescriptionAdapter, notificationListener,
    customActionReceiver, smallIconResourceId, playActionIconResourceId, pauseActionIconResourceId,
    stopActionIconResourceId, rewindActionIconResourceId, fastForwardActionIconResourceId,
    previousActionIconResourceId, nextActionIconResourceId, groupKey
) {

    /**
     * The constructor arguments go straight to the base builder, so all setters called before
     * build apply to the manager it returns.
     */
    open class Builder(context: Context, notificationId: Int, channelId: String) :
        PlayerNotificationManager.Builder(context, notificationId, channelId) {

        override fun build(): ExoPlayerNotificationManager {
            // A name resource of 0 means none was set, and then no channel is created: channelId
            // is used as it stands.
            if (channelNameResourceId != 0) {
                NotificationUtil.createNotificationChannel(
                    context, channelId, channelNameResourceId, channelDescriptionResourceId, channelImportance
                )
            }
            // Each call builds a new manager from the builder's current field values.
            return ExoPlayerNotificationManager(
                context, channelId, notificationId, mediaDescriptionAdapter, notificationListener,
                customActionReceiver, smallIconResourceId, playActionIconResourceId,
                pauseActionIconResourceId, stopActionIconResourceId, rewindActionIconResourceId,
                fastForwardActionIconResourceId, previousActionIconResourceId, nextActionIconResourceId,
                groupKey
            )
        }
    }
}
