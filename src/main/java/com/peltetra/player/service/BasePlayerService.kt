/*
 * Hosts a player inside a bound Android service: the subclass builds the player through
 * onCreatePlayer, and onBind hands out a PlayerServiceBinder that exposes this instance. While the
 * service lives, it listens for audio-becoming-noisy broadcasts and pauses the player. On destroy
 * it releases the player, stops listening and passes null to the attached listener.
 */
package com.peltetra.player.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.IBinder

import com.peltetra.player.IPlayer

abstract class BasePlayerService<Media, Model : IPlayer.IModel<Media>>
    : Service(), IPlayer.IListener<Media, Model> {

    /**
     * Called with this service on create and with null on destroy, then cleared so the destroyed
     * instance keeps no caller reference.
     */
    internal var onCreateListener: ((BasePlayerService<Media, Model>?) -> Unit)? = null

    val player by lazy { onCreatePlayer() }

    abstract fun onCreatePlayer(): IPlayer<Media, Model>

    override fun onBind(intent: Intent?): IBinder? = PlayerServiceBinder(this)

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        onCreateListener?.invoke(this)
        registerReceiver(phoneEarDisconnectReceiver, IntentFilter().apply {
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        })
    }

    override fun onDestroy() {
        player.onDestroy()
        // The receiver is registered in onCreate, so register and unregister stay paired over one
        // service lifetime.
        unregisterReceiver(phoneEarDisconnectReceiver)
        onCreateListener?.invoke(null)
        onCreateListener = null
        super.onDestroy()
    }

    /**
     * Open so subclasses can react in another way when audio output turns noisy; by default the
     * player pauses.
     */
    open fun onPhoneEarDisconnect(context: Context?, intent: Intent?) {
        player.pauseMedia()
    }

    private val phoneEarDisconnectReceiver by lazy {
        PhoneEarDisconnectReceiver()
    }

    inner class PhoneEarDisconnectReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    onPhoneEarDisconnect(context, intent)
                }
            }
        }
    }
}
