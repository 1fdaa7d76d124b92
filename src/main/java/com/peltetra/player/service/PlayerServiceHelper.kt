/*
 * Lets callers bind to a player service of a given class and reach the service or its player at
 * once, through a callback, or by suspending. While a connection is stored, later bind calls chain
 * their listeners onto it instead of binding again. A false report from the connection, or unBind,
 * drops the stored connection and context, so the next call binds anew. The context is held only
 * weakly, and unbinding goes through that same context.
 */
package com.peltetra.player.service

import android.content.Context
import android.content.Intent

import com.peltetra.player.IPlayer

import java.lang.ref.WeakReference

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class PlayerServiceHelper<Media, Model : IPlayer.IModel<Media>, SERVICE : BasePlayerService<Media, Model>>(
    private val serviceCls: Class<SERVICE>
) {
    private var contextWrf: WeakReference<Context>? = null
    private var serviceConnection: PlayerServiceConnection<Media, Model>? = null

    /**
     * Also resets the old connection's service, so anything still holding that connection sees
     * null.
     */
    internal fun clear() {
        contextWrf?.clear()
        serviceConnection?.service = null
        serviceConnection = null
    }

    /**
     * 绑定服务
     *
     * @param context
     * @param bindListener 绑定服务回调
     *
     * @return 是否开启服务
     * */
    fun bind(context: Context, bindListener: ((Boolean) -> Unit)? = null): Boolean {
        val connectionListener: (Boolean) -> Unit = {
            bindListener?.invoke(it)
            if (!it) {
                clear()
            }
        }
        val connection = serviceConnection
        // A connection is already bound or pending. The listener joins those already waiting, no
        // second bindService is made, and true is returned.
        if (connection != null) {
            val lastListener = connection.bindListener
            // Chained listeners run oldest first.
            connection.bindListener = { lastListener?.invoke(it); connectionListener(it) }
            return true
        }

        val newConnection = PlayerServiceConnection<Media, Model>()
        newConnection.bindListener = connectionListener

        return context.bindService(
            Intent(context, serviceCls),
            newConnection,
            Context.BIND_AUTO_CREATE
        ).also {
            // Only a successful bindService stores the connection, so a failed call leaves the
            // state untouched for a later retry.
            if (it) {
                serviceConnection = newConnection
                contextWrf = WeakReference(context)
            }
        }
    }

    /**
     * 解除绑定服务
     * */
    fun unBind() {
        val connection = serviceConnection
        if (connection != null) {
            // If the weakly held context is gone, unbindService is skipped but the state is still
            // cleared.
            contextWrf?.get()?.unbindService(connection)
            clear()
        }
    }

    /**
     * 获取服务
     * */
    fun getService(): SERVICE? {
        return serviceConnection?.service as? SERVICE
    }

    /**
     * 获取播放服务
     * */
    fun getService(context: Context, listener: (SERVICE) -> Unit) {
        val service = getService()
        if (service != null) {
            listener.invoke(service)
        } else {
            // After a successful bind the method calls itself again and now finds the stored
            // service; a false result calls nothing.
            bind(context) {
                if (it) {
                    getService(context, listener)
                }
            }
        }
    }

    /**
     * suspend 获取播放服务
     * */
    suspend fun getService(context: Context): SERVICE = suspendCancellableCoroutine {
        getService(context) { service ->
            it.resume(service)
        }
    }

    /**
     * 获取播放器
     * */
    fun getPlayer(): IPlayer<Media, Model>? {
        return getService()?.player
    }

    /**
     * 获取播放器
     * */
    fun getPlayer(context: Context, listener: (IPlayer<Media, Model>) -> Unit) {
        getService(context) { service ->
            listener.invoke(service.player)
        }
    }

    /**
     * suspend 获取播放器
     * */
    suspend fun getPlayer(context: Context): IPlayer<Media, Model> =
        getService(context).player
}
