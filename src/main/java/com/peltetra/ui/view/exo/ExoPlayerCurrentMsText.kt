/*
 * Displays the current playback position as a formatted time. Once a player tick handler is
 * active, each tick writes the player's current position. While the user drags a seek gesture, the
 * ticks stop writing and the text instead shows the position the drag would seek to. The drag
 * state arrives through the config's seekBarProgress LiveData, whose flag is false during the drag
 * and true once the seek is applied. A model change resets the text to zero.
 */
package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet

import androidx.lifecycle.Observer
import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.impl.exo.ExoPlayerModel

import io.gitee.kotle.android.utils.getCountTimeByLong
import io.gitee.kotle.android.widget.BaseTextView

import kotlinx.coroutines.CoroutineScope

class ExoPlayerCurrentMsText : BaseTextView, IExoPlayerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        setDefaultText()
    }

    /**
     * False only while a seek drag is in progress; it blocks onTick so that the drag preview is
     * not overwritten.
     */
    private var enableSetText = true

    /**
     * Returning true asks for player callbacks, which is how onTick and onModelChange reach this
     * view.
     */
    override fun needPlayerListener(): Boolean = true

    override fun onModelChange(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        lastModel: ExoPlayerModel?
    ) {
        super.onModelChange(player, lastModel)
        setDefaultText()
    }

    private fun setDefaultText() {
        this.text = getCountTimeByLong(0)
    }

    /**
     * Kept only so that onSeekBarChange can read the player's total duration; it is null outside
     * the config's lifetime.
     */
    private var config: ExoPlayerViewConfig<ExoPlayerModel>? = null

    //同一个实例用于注册和移除
    private val seekBarObserver = Observer<Pair<Boolean, Float>?>(::onSeekBarChange)

    override fun onPlayerViewConfigCreated(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigCreated(player, config)
        this.config = config
        config.seekBarProgress.observeForever(seekBarObserver)
    }

    override fun onPlayerViewConfigDestroyed(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigDestroyed(player, config)
        this.config = null
        config.seekBarProgress.removeObserver(seekBarObserver)
    }

    private fun onSeekBarChange(pair: Pair<Boolean, Float>?) {
        // A finished seek (true) or a cleared value (null) both let ticks resume writing the real
        // position.
        enableSetText = pair?.first ?: true
        val progress = pair?.second ?: return
        // The preview is the fraction of the total duration: 200000 ms at 0.25 shows 50000 ms.
        // Nothing is written if the config is already gone.
        this.config?.player?.totalMs?.let {
            this.text = getCountTimeByLong((it * progress).toLong())
        }
    }

    override suspend fun onTick(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, ExoPlayerModel>
    ) {
        super.onTick(scope, player)
        if (enableSetText) {
            this.text = getCountTimeByLong(player.currentMs)
        }
    }

}
