/*
 * Stand-in for the io.gitee.kotle Android utilities, which no registry here serves: only the
 * members that this library calls, written from those calls.
 */
package io.gitee.kotle.android.utils

import android.os.SystemClock
import android.view.View

/**
 * Sets [action] as the click listener, or clears it when null. With [intervalMs], a click that
 * comes sooner than that after the last one taken is ignored.
 */
fun View.onClick(intervalMs: Long? = null, action: ((View) -> Unit)?) {
    if (action == null) {
        setOnClickListener(null)
        return
    }
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (intervalMs == null || lastClick == 0L || now - lastClick >= intervalMs) {
            lastClick = now
            action(it)
        }
    }
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Shows the view when [show] is true and makes it invisible when false, as its callers use it.
 */
fun View.setInvisible(show: Boolean) {
    if (show) visible() else invisible()
}

/**
 * True while the view shows; setting it works as [setInvisible].
 */
var View.isInvisible: Boolean
    get() = visibility == View.VISIBLE
    @JvmName("setIsInvisible") set(value) = setInvisible(value)
