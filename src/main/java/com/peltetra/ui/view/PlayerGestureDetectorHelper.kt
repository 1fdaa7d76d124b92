package com.peltetra.ui.view

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.view.GestureDetectorCompat

/**
 * 手势检测器
 */
open class PlayerGestureDetectorHelper(private val view: View) :
    GestureDetector.SimpleOnGestureListener() {
    private val gesture = GestureDetectorCompat(view.context, this)
    var enableGesture = true
    //不允许手势触发区域，距离左右上下距离的百分比
    var notAllowedTouchWidth = 0.1f
    var notAllowedTouchHeight = 0.1f

    /**
     * 判断当前滑动的方向是否是水平
     */
    private var currentSwipeHorizontal: Boolean? = null

    /**
     * 当前滑动的view是否是左边
     */
    private var currentSwipeLeft: Boolean? = null

    /**
     * 当前手势滑动的距离
     */
    private var totalDistance = 0f

    /**
     * Edge touches, and every touch while gestures are off, are rejected before the detector sees
     * the down event, so it queues no long press whose release never comes. Up and cancel both end
     * the locked swipe with ACTION_UP, the full total and a zero offset. A tap with no scroll
     * reports nothing.
     */
    open fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!enableGesture || isNotAllowedTouch(event)) return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                currentSwipeHorizontal?.also {
                    if (it) {
                        swipeHorizontal(totalDistance, 0f, MotionEvent.ACTION_UP)
                    } else {
                        currentSwipeLeft?.also {
                            if (it) {
                                swipeLeft(totalDistance, 0f, MotionEvent.ACTION_UP)
                            } else {
                                swipeRight(totalDistance, 0f, MotionEvent.ACTION_UP)
                            }
                        }
                    }
                }
            }
        }
        return event != null && gesture.onTouchEvent(event)
    }

    /**
     * 触摸点是否落在不允许触发的边缘区域
     */
    private fun isNotAllowedTouch(event: MotionEvent?): Boolean {
        // Example: with width 1000 and ratio 0.1, x is accepted only from 100 to 900. A null event
        // counts as rejected.
        if (event == null) return true
        return event.x < notAllowedTouchWidth * view.width ||
                event.x > view.width * (1 - notAllowedTouchWidth) ||
                event.y < notAllowedTouchHeight * view.height ||
                event.y > view.height * (1 - notAllowedTouchHeight)
    }

    /**
     * Clears the lock left by the previous gesture. The result decides whether the down event is
     * consumed.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        currentSwipeHorizontal = null
        currentSwipeLeft = null
        totalDistance = 0f
        return enableGesture
    }


    override fun onScroll(
        downEvent: MotionEvent?,
        moveEvent: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        if (downEvent == null) return false
        // The first scroll of a gesture is reported as ACTION_DOWN, and later ones as ACTION_MOVE.
        val action = if (currentSwipeHorizontal != null) {
            MotionEvent.ACTION_MOVE
        } else {
            MotionEvent.ACTION_DOWN
        }
        // The first scroll locks the direction and side until the next down, so a drifting finger
        // never switches callback.
        val isHorizontal = currentSwipeHorizontal ?: (Math.abs(distanceX) > Math.abs(distanceY)).also {
            currentSwipeHorizontal = it
        }
        //第一次进来，判断当前点落入左右哪个区域
        val isLeft = currentSwipeLeft ?: (downEvent.x < view.width/2f).also {
            currentSwipeLeft = it
        }
        if (isHorizontal) {
            //水平滑动
            totalDistance += distanceX
            swipeHorizontal(totalDistance, distanceX, action)
        } else {
            //竖直滑动
            totalDistance += distanceY
            if (isLeft) {
                swipeLeft(totalDistance, distanceY, action)
            } else {
                swipeRight(totalDistance, distanceY, action)
            }
        }


        return true
    }

    /**
     * 水平滑动
     *
     * @param totalDistance 总的滑动距离
     * @param currentOffset 单次滑动的距离
     * @param action        按下（ACTION_DOWN），滑动（ACTION_MOVE），抬起（ACTION_UP）
     */
    open fun swipeHorizontal(totalDistance: Float, currentOffset: Float, action: Int) {

    }

    /**
     * 竖直滑动-左侧
     *
     * @param totalDistance 总的滑动距离
     * @param currentOffset 单次滑动的距离
     * @param action        按下（ACTION_DOWN），滑动（ACTION_MOVE），抬起（ACTION_UP）
     */
    open fun swipeLeft(totalDistance: Float, currentOffset: Float, action: Int) {

    }

    /**
     * 竖直滑动-右侧
     *
     * @param totalDistance 总的滑动距离
     * @param currentOffset 单次滑动的距离
     * @param action        按下（ACTION_DOWN），滑动（ACTION_MOVE），抬起（ACTION_UP）
     */
    open fun swipeRight(totalDistance: Float, currentOffset: Float, action: Int) {

    }
}
