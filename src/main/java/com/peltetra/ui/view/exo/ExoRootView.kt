package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.peltetra.player.databinding.ViewExoPlayerRootBinding
import io.gitee.kotle.android.widget.BaseFrameLayout

/**
 * Every constructor inflates the same layout into this view. The val binding has no initializer,
 * so each constructor must assign it.
 */
class ExoRootView : BaseFrameLayout, IExoPlayerView {
    private val binding: ViewExoPlayerRootBinding

    constructor(context: Context) : super(context) {
        binding = ViewExoPlayerRootBinding.inflate(LayoutInflater.from(context), this, true)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        binding = ViewExoPlayerRootBinding.inflate(LayoutInflater.from(context), this, true)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        binding = ViewExoPlayerRootBinding.inflate(LayoutInflater.from(context), this, true)
    }

    /**
     * Always true here, rather than the interface default.
     */
    override fun needPlayerListener(): Boolean {
        return true
    }
}
