/*
 * Shows the player's playback speed as text and lets the user pick a new speed from a dialog. When
 * the view config is created, the label is seeded from player.playerSpeed and a click handler is
 * installed. Choosing an entry writes the speed back to the player, and onSpeedChange sets the
 * label. config.singleTapConfirmed is null while the dialog is open and is set back to true when
 * it closes.
 */
package com.peltetra.ui.view.exo

import android.content.Context
import android.util.AttributeSet
import com.google.android.exoplayer2.MediaItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.peltetra.player.IPlayer
import com.peltetra.player.PlayerPlayWhenReady
import com.peltetra.player.PlayerPlaybackState
import com.peltetra.player.impl.exo.ExoPlayerModel
import io.gitee.kotle.android.utils.onClick
import io.gitee.kotle.android.widget.BaseTextView
import kotlinx.coroutines.CoroutineScope

class ExoPlayerSpeedView : BaseTextView, IExoPlayerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Speeds offered in the dialog, in display order. The dialog's item index maps straight into
     * this list, so entry 3 sets 3f. The labels are rebuilt on each click, so edits to this list
     * show up in the next dialog.
     */
    val speedList = mutableListOf(1.0f,1.5f,2.0f,3f,5f)

    override fun needPlayerListener(): Boolean = true

    override fun onPlayerViewConfigCreated(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigCreated(player, config)
        // Seeds the label with the current speed, so it is right before any change is reported.
        onSpeedChange(player, player.playerSpeed)
        // Each click builds a new dialog. singleTapConfirmed is cleared before the dialog opens
        // and restored by the dismiss listener, so it stays null exactly while the dialog is
        // showing.
        onClick { view ->

            config.singleTapConfirmed.value = null

            // Labels come from Float.toString, so 1.0f shows as "1.0" and 3f as "3.0". Picking an
            // item sets speedList[which] on the player and closes the dialog. setCancelable(false)
            // blocks back-press and outside taps, which leaves an item or the cancel button as the
            // only ways out.
            MaterialAlertDialogBuilder(view.context)
                .setTitle("选择倍速")
                .setItems(speedList.map { it.toString() }.toTypedArray(),) { dialog, which ->
                    player.playerSpeed = speedList[which]
                }
                .setCancelable(false)
                .setPositiveButton(android.R.string.cancel,null)
                .setOnDismissListener {
                    // Runs on every dismissal, whichever way the dialog closed.
                    config.singleTapConfirmed.value = true
                }
                .show()

        }
    }

    /**
     * Shows the raw float, so 1.5f displays as "1.5" and 2f as "2.0".
     */
    override fun onSpeedChange(player: IPlayer<MediaItem, ExoPlayerModel>, speed: Float) {
        super.onSpeedChange(player, speed)
        text = "${speed}"
    }

    /**
     * This and every override after it only forward to the IExoPlayerView defaults.
     */
    override fun onPlayerViewConfigDestroyed(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        config: ExoPlayerViewConfig<ExoPlayerModel>
    ) {
        super.onPlayerViewConfigDestroyed(player, config)
    }

    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onTick(scope, player)
    }

    override fun onStartPrepareMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onStartPrepareMedia(player)
    }

    override fun onSuccessPrepareMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onSuccessPrepareMedia(player)
    }

    override fun onRenderedFirstFrame(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onRenderedFirstFrame(player)
    }

    override fun onModelChange(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        lastModel: ExoPlayerModel?
    ) {
        super.onModelChange(player, lastModel)
    }

    override fun onModelsChange(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        lastModels: List<ExoPlayerModel>
    ) {
        super.onModelsChange(player, lastModels)
    }

    override fun onStopMedia(player: IPlayer<MediaItem, ExoPlayerModel>) {
        super.onStopMedia(player)
    }

    override fun onPlayWhenReadyChanged(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        playWhenReady: Boolean,
        reason: PlayerPlayWhenReady
    ) {
        super.onPlayWhenReadyChanged(player, playWhenReady, reason)
    }

    override fun onPlaybackStateChanged(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        state: PlayerPlaybackState
    ) {
        super.onPlaybackStateChanged(player, state)
    }

    override fun onError(player: IPlayer<MediaItem, ExoPlayerModel>, exception: Throwable) {
        super.onError(player, exception)
    }

    override fun onVideoSizeChange(
        player: IPlayer<MediaItem, ExoPlayerModel>,
        width: Int,
        height: Int,
        unAppliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        super.onVideoSizeChange(
            player,
            width,
            height,
            unAppliedRotationDegrees,
            pixelWidthHeightRatio
        )
    }

    override fun onAudioFocusChange(player: IPlayer<MediaItem, ExoPlayerModel>, focusChange: Int) {
        super.onAudioFocusChange(player, focusChange)
    }
}
