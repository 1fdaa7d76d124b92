/*
 * Tests, under Robolectric, that PlayerServiceHelper binds to a BasePlayerService subclass, hands
 * out the service and its player, and forgets both on unbind or when the service is destroyed.
 * Each test first creates the service through Robolectric and registers its binder with the shadow
 * application for the component, so that the helper's bindService reaches that instance. The bind
 * callback arrives only after the main looper is stepped, so the tests idle between bind and
 * getService.
 */
package com.peltetra.player

import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import com.google.android.exoplayer2.MediaItem
import com.peltetra.player.TestHost.app
import com.peltetra.player.TestHost.idleFor
import com.peltetra.player.TestHost.idleUntil
import com.peltetra.player.impl.exo.ExoPlayerModel
import com.peltetra.player.service.BasePlayerService
import com.peltetra.player.service.PlayerServiceHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app's player service. */
class TestPlayerService : BasePlayerService<MediaItem, ExoPlayerModel>() {
    /**
     * The tests read this player back as service.player and expect the helper to return that same
     * object.
     */
    override fun onCreatePlayer(): IPlayer<MediaItem, ExoPlayerModel> = IPlayer.createByExoPlayer(this)
}

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Must name the service class the helper binds, or the binder registered for it would never
     * reach the helper.
     */
    private val component = ComponentName(app, TestPlayerService::class.java)
    private val helper = PlayerServiceHelper<MediaItem, ExoPlayerModel, TestPlayerService>(TestPlayerService::class.java)

    @Test
    fun bindsAServiceThatOwnsThePlayer() {
        // Lets ExoPlayer decode the raw PCM of the WAV files that TestHost writes.
        TestHost.addRawAudioDecoder()
        // The host's part: Android creates the service and hands its binder to the connection.
        val controller = Robolectric.buildService(TestPlayerService::class.java).create()
        val service = controller.get()
        // Any bindService for component now gets the binder from this service's onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null))

        val bound = mutableListOf<Boolean>()
        // bind returns true when binding started; the callback gets true on connect and false on
        // disconnect, as the later assertions show.
        assertTrue(helper.bind(app) { bound += it })
        idleUntil { bound.isNotEmpty() }
        assertSame(service, helper.getService())
        var player: IPlayer<MediaItem, ExoPlayerModel>? = null
        // The callback form and the suspend form of getPlayer must both yield the service's own
        // player.
        helper.getPlayer(app) { player = it }
        assertSame(service.player, player)
        assertSame(service.player, runBlocking { helper.getPlayer(app) })

        // A 3 s silent WAV; the test never calls play, so preparing alone must start playback.
        service.player.prepareMedias(listOf(TestModel(TestHost.wav(folder.root, "a.wav", 3000))))
        idleUntil { service.player.totalMs > 0 }
        assertTrue(service.player.isPlaying)
        // The noisy broadcast, sent when audio output is about to switch to the speaker, must
        // pause playback.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idleUntil { !service.player.isPlaying }

        // unBind drops the service at once and releases exactly one connection.
        helper.unBind()
        assertNull(helper.getService())
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        idleFor(100)

        // Bound again, the service going away is reported and forgotten.
        bound.clear()
        assertTrue(helper.bind(app) { bound += it })
        // Comparing with listOf(true) checks that the reconnect is reported exactly once.
        idleUntil { bound == listOf(true) }
        assertSame(service, helper.getService())
        // No idling follows, so the false callback, the dropped service and the cancelled player
        // scope must all happen during destroy.
        controller.destroy()
        assertEquals(listOf(true, false), bound)
        assertNull(helper.getService())
        assertFalse(service.player.coroutineScope.let { it.coroutineContext[kotlinx.coroutines.Job]!!.isActive })
    }

    @Test
    fun bindingTwiceKeepsOneConnectionAndAFailedBindKeepsNone() {
        // No decoder is needed because nothing is played.
        val service = Robolectric.buildService(TestPlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null))
        val first = mutableListOf<Boolean>()
        val second = mutableListOf<Boolean>()
        assertTrue(helper.bind(app) { first += it })
        // A second bind while connected adds no connection, yet its callback still gets true.
        assertTrue(helper.bind(app) { second += it })
        idleFor(100)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        assertEquals(listOf(true), first)
        assertEquals(listOf(true), second)
        helper.unBind()

        // From here on bindService fails for component.
        shadowOf(app).declareComponentUnbindable(component)
        var called = false
        assertFalse(helper.bind(app) { called = true })
        // A failed bind keeps nothing, so a second attempt fails the same way and neither callback
        // ever runs.
        assertFalse(helper.bind(app) { called = true })
        idleFor(100)
        assertFalse(called)
        assertNull(helper.getService())
    }
}
