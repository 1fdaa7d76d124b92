/*
 * Tracks one bound player service and reports its state through bindListener: true on connect, and
 * false on disconnect or when the service itself reports destruction.
 */
package com.peltetra.player.service

import android.app.Service
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.peltetra.player.IPlayer

class PlayerServiceConnection<Media, Model : IPlayer.IModel<Media>> : ServiceConnection {

    var service: Service? = null
    var bindListener: ((Boolean) -> Unit)? = null

    override fun onServiceDisconnected(name: ComponentName?) {
        this.service = null
        bindListener?.invoke(false)
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = (binder as? PlayerServiceBinder<Media, Model>)?.service
        this.service = service
        bindListener?.invoke(true)
        // Hooks the service's lifecycle callback, so a destroy, which passes null, clears the
        // reference and reports false.
        service?.onCreateListener = {
            this.service = null
            bindListener?.invoke(it != null)
        }
    }
}
