/*
 * Slides a bar in and out in step with the shared singleTapConfirmed value on the player view
 * config. The observer is registered when the config is created and removed when it is destroyed,
 * and the same instance is used both times. True moves the bar back to translation 0 and starts a
 * 4000 ms countdown that writes false. That false comes back through the observer and slides the
 * bar away by its own height: down for a bottom bar, up for a top bar.
 */
package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet

import androidx.lifecycle.Observer

import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.impl.exo.ExoPlayerModel

import io.gitee.kotle.android.widget.BaseFrameLayout

/**
 * 底部bar
 */
open class ExoPlayerBarLayout : BaseFrameLayout,IExoPlayerView {
    /**
     * 底部bar
     */
    var isBottomBar = true

    /**
     * Held so hideRun can write to the config; once it is cleared on destroy, a pending hideRun
     * does nothing.
     */
    private var config: ExoPlayerViewConfig<ExoPlayerModel>? = null

    /**
     * The false written here is not applied directly: it reaches singleTapConfirmed through the
     * observer like any other value.
     */
    private val hideRun = Runnable {
        config?.singleTapConfirmed?.value = false
    }

    //同一个实例用于注册和移除
    private val singleTapConfirmedObserver = Observer<Boolean?> { singleTapConfirmed(it) }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onPlayerViewConfigCreated(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigCreated(player, config)
        config.singleTapConfirmed.observeForever(singleTapConfirmedObserver)
        this.config = config
    }

    override fun onPlayerViewConfigDestroyed(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigDestroyed(player, config)
        config.singleTapConfirmed.removeObserver(singleTapConfirmedObserver)
        this.config = null
    }

    private fun singleTapConfirmed(show: Boolean?) {
        // Removing first means each new true restarts the 4000 ms countdown instead of stacking
        // several pending hides.
        removeCallbacks(hideRun)
        if (show == true) {
            postDelayed(hideRun, 4000L)
        }
        // Null only cancels a pending hide and leaves the bar where it is.
        if (show == null) return
        if (show) {
            startAnim(0F)
        } else {
            //未绘制，获取不到高度
            if (height == 0) {
                //高度在post后才有值
                post {
                    // By the time the posted block runs, layout has usually given the view a
                    // height, so the bar slides out by that full amount instead of 0.
                    startAnim(height.toFloat())
                }
            } else {
                startAnim(height.toFloat())
            }
        }
    }

    private fun startAnim(y:Float) {
        if (y == translationY){
            return
        }
        // Cancelling stops a running show or hide, so two animations never pull translationY in
        // different directions.
        animate().cancel()
        // Example: with height 120, a bottom bar hides at 120 and a top bar at -120; y of 0 brings
        // either back.
        animate().translationY(
            if (isBottomBar) {
                y
            } else {
                -y
            }
        ).setDuration(400).start()
    }
}
