/*
 * Acts as a lock button for the player view: a click flips the config's gestureEnable live data
 * and writes the new value into singleTapConfirmed as well, and the icon follows gestureEnable
 * through an observer. While locked, with gestureEnable false, each ACTION_DOWN reported through
 * motionEvent shows the view and schedules hideUiRun to hide it after 3000 ms. The config
 * reference, three forever observers and the click listener are set up in
 * onPlayerViewConfigCreated and released in onPlayerViewConfigDestroyed, so these two calls must
 * come in pairs.
 */
package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.lifecycle.Observer
import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.impl.exo.ExoPlayerModel

import io.gitee.kotle.android.utils.invisible
import io.gitee.kotle.android.utils.onClick
import io.gitee.kotle.android.utils.setInvisible
import io.gitee.kotle.android.utils.visible
import io.gitee.kotle.android.widget.BaseImageView

/**
 *
 * 说明:【锁屏】View
 */
class ExoPlayerLockView : BaseImageView, IExoPlayerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    // 系统内置图片资源 id
    var lockStatusImgRes: Int = 17301621
    var unLockStatusImgRes: Int = 17301620

    /**
     * Set only between config creation and destruction; onMotionEvent reads the lock state through
     * it, and a null config counts as unlocked.
     */
    private var config: ExoPlayerViewConfig<ExoPlayerModel>? = null

    //同一个实例用于注册和移除
    private val gestureEnableObserver = Observer<Boolean?>(::onGestureEnable)
    private val motionEventObserver = Observer<MotionEvent?>(::onMotionEvent)
    private val singleTapConfirmedObserver = Observer<Boolean?>(::singleTapConfirmed)

    override fun onPlayerViewConfigCreated(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigCreated(player, config)
        this.config = config

        // 监听状态
        config.gestureEnable.observeForever(gestureEnableObserver)
        config.motionEvent.observeForever(motionEventObserver)
        config.singleTapConfirmed.observeForever(singleTapConfirmedObserver)

        // 更新初始化数据
        updateImg(config.gestureEnable.value)

        // 点击事件
        onClick {
            // A missing value counts as unlocked, so the first click on a fresh config sets
            // gestureEnable to false, which locks gestures, and sets singleTapConfirmed to false
            // too.
            val status = config.gestureEnable.value ?: true
            config.gestureEnable.value = !status
            config.singleTapConfirmed.value = !status
        }
    }

    override fun onPlayerViewConfigDestroyed(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigDestroyed(player, config)
        config.gestureEnable.removeObserver(gestureEnableObserver)
        config.motionEvent.removeObserver(motionEventObserver)
        config.singleTapConfirmed.removeObserver(singleTapConfirmedObserver)
        this.onClick(null, null)

        this.config = null
    }

    // 更新ui
    private fun onGestureEnable(gestureEnable: Boolean?) {
        updateImg(gestureEnable)
    }

    // 更新ui
    private fun updateImg(gestureEnable: Boolean?) {
        // Any value except an explicit false, including null, shows the unlocked image, which
        // matches the click handler's null-as-unlocked default.
        if (gestureEnable != false) {
            setImageResource(unLockStatusImgRes)
        } else {
            setImageResource(lockStatusImgRes)
        }
    }

    // 控制ui显示隐藏
    private fun onMotionEvent(event: MotionEvent?) {
        // Comparing with == false makes a null config or a null value count as unlocked, so
        // touches are ignored here in that case.
        val lock = config?.gestureEnable?.value == false
        if (lock) {
            if (event?.action == MotionEvent.ACTION_DOWN) {
                showAndPostHide()
            }
        }
    }

    // 控制ui显示隐藏
    private fun showAndPostHide() {
        visible()
        // 移除隐藏Ui任务
        removeCallbacks(hideUiRun)
        // Because the pending hide was removed just before, touches at 0 ms and 2000 ms leave a
        // single hide that runs at 5000 ms.
        postDelayed(hideUiRun, 3000L)
    }

    // 控制ui显示隐藏
    private fun singleTapConfirmed(show: Boolean?) {
        // A null value returns early, leaving both the pending hide and the visibility unchanged.
        show ?: return
        // Cancels any pending auto-hide so it cannot override the visibility set on the next line.
        removeCallbacks(hideUiRun)
        setInvisible(show)
    }

    /**
     * Declared after the methods that post it, but read only when they run, and by then
     * construction has already initialized it.
     */
    private val hideUiRun = Runnable {
        invisible()
    }
}
