/*
 * Feeds touch events to a scale gesture detector that reports back to this same object; each scale
 * callback here only defers to the base listener, so pinch handling would go into these overrides.
 */
package com.peltetra.ui.view

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import io.gitee.kotle.android.delegate.unsafeLazy

class PlayerScaleGestureHelper(private val context: Context) :ScaleGestureDetector.SimpleOnScaleGestureListener() {
    /**
     * Built through unsafeLazy, so the detector is created on the first onTouchEvent call.
     */
    private val scaleGesture by unsafeLazy {
        ScaleGestureDetector(context,this)
    }
    fun onTouchEvent(event: MotionEvent):Boolean{
        return scaleGesture.onTouchEvent(event)
    }

    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
        return super.onScaleBegin(detector)
    }

    override fun onScaleEnd(detector: ScaleGestureDetector?) {
        super.onScaleEnd(detector)
    }

    override fun onScale(detector: ScaleGestureDetector?): Boolean {
        return super.onScale(detector)
    }
}
