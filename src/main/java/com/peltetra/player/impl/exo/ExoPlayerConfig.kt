/*
 * Builds an ExoPlayer for the player abstraction and links its playback to a media session and a
 * player notification. onPlayerNotification is the entry point. It makes sure the channel exists,
 * reuses or creates one MediaSessionCompat, binds a fresh MediaSessionConnector to the player, and
 * then replaces any earlier notification manager. All text and icons shown by the session and the
 * notification come from iPlayer.currentModel through adapters. The two nullable fields hold that
 * shared state until stopPlayerNotification or onDestroy clears it.
 */
package com.peltetra.player.impl.exo

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DataSource
import com.peltetra.player.IPlayer
import com.peltetra.player.buildMediaSourceFactory
import com.peltetra.player.impl.BaseConfig

import io.gitee.kotle.android.BaseGlobalConst
import io.gitee.kotle.android.utils.getNotificationChannel

open class ExoPlayerConfig<Model : ExoPlayerModel> : BaseConfig<MediaItem, Model>() {
    /**
     * Kept so that the next notification request, or a stop, can detach the previous manager from
     * the player; it is null while no notification is bound.
     */
    private var playerNotificationManager: PlayerNotificationManager? = null
    /**
     * The mediaSession of this connector is what later calls reuse, and it is released only in
     * onDestroy.
     */
    private var mediaSessionConnector: MediaSessionConnector? = null

    /**
     * The default builds a player with a DefaultMediaSourceFactory, so plain MediaItems can play
     * without a custom source; subclasses may override this.
     */
    open fun createRealPlayer(context: Context, iPlayer: IPlayer<MediaItem, Model>): ExoPlayer {
        val factory = DefaultMediaSourceFactory(context)
        return ExoPlayer.Builder(context).setMediaSourceFactory(factory).build()
    }

    /**
     * Delegates to buildMediaSourceFactory with the optional data source factory and extension
     * override, then creates the source for the same mediaItem it was given.
     */
    open fun onBuildMediaSource(context: Context, iPlayer: IPlayer<MediaItem, Model>, mediaItem: MediaItem, factory: DataSource.Factory?, overrideExtension: String?): MediaSource {
        return buildMediaSourceFactory(context, mediaItem, factory, overrideExtension).createMediaSource(mediaItem)
    }

    open fun onPlayerNotification(context: Context, id: Int, channel: String, realPlayer: ExoPlayer, iPlayer: IPlayer<MediaItem, Model>, onNotify: (notificationId: Int, notification: Notification, ongoing: Boolean) -> Unit) {
        onCheckNotificationChannel(channel, iPlayer)
        // One session serves every notification until destroy; it is only activated if it is not
        // already active.
        val mediaSession = (mediaSessionConnector?.mediaSession ?: getMediaSessionCompat(context, iPlayer)).apply { if (!isActive) isActive = true }
        // This binds the player to the session so that session transport controls drive it. The
        // old connector lets go of the player first.
        mediaSessionConnector?.setPlayer(null)
        // A new connector is made on every call, even though the session object is reused.
        mediaSessionConnector = getMediaSessionConnector(mediaSession, realPlayer, iPlayer)
        val build = getPlayerNotificationManagerBuild(context, id, channel, iPlayer, onNotify)
        // The previous manager is detached before the new one is bound to realPlayer, so the old
        // one stops posting first.
        stopPlayerNotification(iPlayer)
        playerNotificationManager = getPlayerNotificationManager(mediaSession, realPlayer, iPlayer, build)
    }

    open fun getMediaSessionConnector(session: MediaSessionCompat, realPlayer: ExoPlayer, iPlayer: IPlayer<MediaItem, Model>): MediaSessionConnector {
        return MediaSessionConnector(session).apply {
            setPlayer(realPlayer)
            // This navigator ignores windowIndex and describes iPlayer.currentModel, so each
            // queried index gets the current model's title, artist and subtitle.
            setQueueNavigator(object : TimelineQueueNavigator(mediaSession) {
                override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
                    val data = iPlayer.currentModel
                    // When currentModel is null, each value put into the bundle is null.
                    val bundle = Bundle().apply {
                        putCharSequence(MediaMetadataCompat.METADATA_KEY_TITLE, data?.getCurrentContentTitle(iPlayer))
                        putCharSequence(MediaMetadataCompat.METADATA_KEY_ARTIST, data?.getCurrentContentText(iPlayer))
                        putCharSequence(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, data?.getCurrentSubText(iPlayer))
                    }
                    return MediaDescriptionCompat.Builder().setExtras(bundle).build()
                }
            })
        }
    }

    open fun getPlayerNotificationManagerBuild(context: Context, id: Int, channel: String, iPlayer: IPlayer<MediaItem, Model>, onNotify: (notificationId: Int, notification: Notification, ongoing: Boolean) -> Unit): ExoPlayerNotificationManager.Builder {
        return ExoPlayerNotificationManager.Builder(context, id, channel).apply {
            // This is the same low importance used when onCheckNotificationChannel creates the
            // channel.
            setChannelImportance(NotificationManager.IMPORTANCE_LOW)
            setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                    // The default listener behaviour runs first, then the event is forwarded to
                    // the caller's onNotify.
                    super.onNotificationPosted(notificationId, notification, ongoing)
                    onNotify(notificationId, notification, ongoing)
                }
            })
            setMediaDescriptionAdapter(object : PlayerNotificationManager.MediaDescriptionAdapter {
                // The adapter requires a non-null title, so a missing model or title becomes an
                // empty string; the other getters may return null.
                override fun getCurrentContentTitle(player: Player): CharSequence = iPlayer.currentModel?.getCurrentContentTitle(iPlayer) ?: ""
                override fun createCurrentContentIntent(player: Player): PendingIntent? = iPlayer.currentModel?.createCurrentContentIntent(iPlayer)
                override fun getCurrentContentText(player: Player): CharSequence? = iPlayer.currentModel?.getCurrentContentText(iPlayer)
                // The model may return a bitmap at once or deliver it later through the callback.
                override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? = iPlayer.currentModel?.getCurrentLargeIcon(iPlayer, callback)
                override fun getCurrentSubText(player: Player): CharSequence? = iPlayer.currentModel?.getCurrentSubText(iPlayer)
            })
        }
    }

    open fun getPlayerNotificationManager(session: MediaSessionCompat, realPlayer: ExoPlayer, iPlayer: IPlayer<MediaItem, Model>, build: ExoPlayerNotificationManager.Builder): ExoPlayerNotificationManager {
        return build.build().apply {
            setPlayer(realPlayer)
            // The session token links the notification's media controls to the same session the
            // connector drives.
            setMediaSessionToken(session.sessionToken)
            // Previous and next buttons are hidden, leaving only the remaining transport actions.
            setUsePreviousAction(false)
            setUseNextAction(false)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }
    }

    open fun getMediaSessionCompat(context: Context, iPlayer: IPlayer<MediaItem, Model>): MediaSessionCompat {
        // The package name serves as the session tag.
        return MediaSessionCompat(context, context.packageName)
    }

    open fun onCheckNotificationChannel(channel: String, iPlayer: IPlayer<MediaItem, Model>) {
        // The channel id is also used as its display name. A channel is created only when the
        // lookup returns null, so an existing channel keeps its settings.
        channel.getNotificationChannel() ?: run {
            NotificationChannelCompat.Builder(channel, NotificationManagerCompat.IMPORTANCE_LOW).setName(channel).build()
                .also { BaseGlobalConst.notificationManagerCompat.createNotificationChannel(it) }
        }
    }

    open fun stopPlayerNotification(iPlayer: IPlayer<MediaItem, Model>) {
        // Detaching the player makes the manager cancel its notification; clearing the field lets
        // a later call start fresh.
        playerNotificationManager?.setPlayer(null)
        playerNotificationManager = null
    }

    /**
     * The notification is removed and the media session released after the base teardown.
     */
    override fun onDestroy(player: IPlayer<MediaItem, Model>) {
        // The base teardown runs before the notification and session are dismantled.
        super.onDestroy(player)
        stopPlayerNotification(player)
        mediaSessionConnector?.run {
            setPlayer(null)
            // After release, the field is cleared, so a later onPlayerNotification call creates a
            // new session instead of reusing the released one.
            mediaSession.release()
        }
        mediaSessionConnector = null
    }
}
