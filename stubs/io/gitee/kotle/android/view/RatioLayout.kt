/*
 * Stand-in for the io.gitee.kotle Android utilities, which no registry here serves: only the
 * members that this library calls, written from those calls.
 */
package io.gitee.kotle.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import kotlin.math.roundToInt

/**
 * Sizes its children to the width / height ratio given by [setChildRatio], as large as fits inside
 * its own bounds, and centres them. Without a positive, finite ratio the children fill it.
 */
open class RatioLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var childRatio = 0f

    fun setChildRatio(ratio: Float) {
        childRatio = ratio
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (childRatio <= 0f || childRatio.isInfinite()) return
        var childWidth = measuredWidth
        var childHeight = (childWidth / childRatio).roundToInt()
        if (childHeight > measuredHeight) {
            childHeight = measuredHeight
            childWidth = (childHeight * childRatio).roundToInt()
        }
        for (i in 0 until childCount) {
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val x = (right - left - child.measuredWidth) / 2
            val y = (bottom - top - child.measuredHeight) / 2
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }
    }
}
