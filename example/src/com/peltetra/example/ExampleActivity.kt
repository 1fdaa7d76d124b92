/*
 * Shows the library's player view and plays the uris passed in the intent, printing what its
 * listener receives. The player is created as an observer of this activity, and the root view gets
 * a config built from it. The printer listener is registered before prepareMedias, so it hears the
 * events that preparing the playlist triggers. A 250 ms tick then drives onTick, which compares
 * the player's position with the time texts the layout shows.
 */
package com.peltetra.example

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.IPlayer
import com.peltetra.player.PlayerPlaybackState
import com.peltetra.player.R
import com.peltetra.player.impl.exo.ExoPlayerModel
import com.peltetra.ui.view.exo.ExoPlayerViewConfig
import com.peltetra.ui.view.exo.ExoRootView
import kotlinx.coroutines.CoroutineScope

/**
 * Plays the media uris that it is started with in the library's player view, and prints what its
 * listener hears.
 */
class ExampleActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; ExampleMain reads it only after the activity has been set up, and any
     * read before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var player: IPlayer<MediaItem, ExoPlayerModel>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = IPlayer.createObserverExoPlayer(this)
        val rootView = ExoRootView(this)
        setContentView(rootView)
        rootView.onPlayerViewConfigCreated(player, ExoPlayerViewConfig(player))
        player.addListener(printer)
        // When the extra is missing, orEmpty gives an empty list, so an empty playlist is prepared
        // rather than failing.
        val uris = intent.getStringArrayListExtra(EXTRA_URIS).orEmpty()
        player.prepareMedias(uris.map { ExampleModel(it) })
        // A 250 ms period gives four onTick calls per second of run time.
        player.startTick(250)
    }

    /**
     * A property initializer, so it runs when the activity is constructed, before onCreate passes
     * it to addListener.
     */
    private val printer = object : IPlayer.IListener<MediaItem, ExoPlayerModel> {
        override fun onModelChange(player: IPlayer<MediaItem, ExoPlayerModel>, lastModel: ExoPlayerModel?) {
            println("model ${player.currentIndex}: ${player.currentModel?.getCurrentContentTitle(player)}")
        }

        override fun onPlaybackStateChanged(player: IPlayer<MediaItem, ExoPlayerModel>, state: PlayerPlaybackState) {
            println("state ${state::class.simpleName}: ${player.currentMs} / ${player.totalMs} ms")
        }

        override fun onError(player: IPlayer<MediaItem, ExoPlayerModel>, exception: Throwable) {
            println("error: $exception ${exception.cause ?: ""}")
        }

        override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, ExoPlayerModel>) {
            // Both views are looked up by the ids the player layout defines, so each tick prints
            // the displayed texts next to the player's own currentMs and totalMs.
            val current = findViewById<TextView>(R.id.currentMsText).text
            val total = findViewById<TextView>(R.id.totalMsText).text
            println("tick: ${player.currentMs} / ${player.totalMs} ms, shows $current / $total")
        }
    }

    companion object {
        /**
         * Intent key for the ArrayList<String> of uris that ExampleMain fills and onCreate reads.
         */
        const val EXTRA_URIS = "uris"
    }
}
