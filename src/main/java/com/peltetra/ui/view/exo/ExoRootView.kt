/*
 * Inflates the player root layout into itself and passes the player's lifecycle down to the nine
 * player views inside it. When a config is created, this view first runs its own default handling,
 * then hands the player and config to each child in list order and registers only the children
 * that ask for callbacks. On destroy it unregisters each child before that child tears down, the
 * reverse of setup.
 */
package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.databinding.ViewExoPlayerRootBinding
import com.peltetra.player.impl.exo.ExoPlayerModel
import io.gitee.kotle.android.widget.BaseFrameLayout

class ExoRootView : BaseFrameLayout, IExoPlayerView {
    /**
     * Set by every constructor; inflating with attachToParent true makes the layout's views
     * children of this view, so the binding's fields are the live children.
     */
    private val binding: ViewExoPlayerRootBinding

    /**
     * All three constructors inflate the same layout, so binding is ready whichever one creates
     * the view.
     */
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
     * Returning true asks whoever wires this view up to add it to the player's listeners, the same
     * test this view applies to its children.
     */
    override fun needPlayerListener(): Boolean {
        return true
    }

    /**
     * The player views of the layout, which get this view's player and config.
     */
    private val playerViews: List<IExoPlayerView>
        get() = with(binding) {
            // Rebuilt from the binding on every read, so a view added to the layout gets the
            // player only once it is listed here.
            listOf(
                gestureLayout, textureView, centerHintText, centerHintProgressBar, lockView,
                barLayout, currentMsText, totalMsText, speedView
            )
        }

    /**
     * Hands the player and config to each player view, and adds those that need the player's
     * callbacks to its listeners.
     */
    override fun onPlayerViewConfigCreated(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigCreated(player, config)
        playerViews.forEach {
            it.onPlayerViewConfigCreated(player, config)
            // A child is added only after it received the config, so its first callback finds it
            // set up.
            if (it.needPlayerListener()) player.addListener(it)
        }
    }

    override fun onPlayerViewConfigDestroyed(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigDestroyed(player, config)
        // Every listed child is removed, even one never added, and before its own teardown, so the
        // player stops calling it first.
        playerViews.forEach {
            player.removeListener(it)
            it.onPlayerViewConfigDestroyed(player, config)
        }
    }
}
