/*
 * A lifecycle observer with an empty default handler for each event, so implementers override only
 * the handlers they need. The annotations route each event to its method.
 */
package com.peltetra.player

import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

@Keep
interface PlayerLifecycleObserver: LifecycleObserver{

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate(){}

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart(){}

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume(){}

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause(){}

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop(){}

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(){}

    /**
     * ON_ANY fires for every event, so this runs alongside the event-specific handler and gets the
     * owner and the event.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    fun onLifeChange(lifecycleOwner: LifecycleOwner, event: Lifecycle.Event) {  }
}
