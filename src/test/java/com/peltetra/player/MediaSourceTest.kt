/*
 * Checks which media source factory class buildMediaSourceFactory returns for a MediaItem, passing
 * null as its third argument. DASH, SmoothStreaming and HLS are chosen by the uri's .mpd,
 * .ism/Manifest or .m3u8 ending, and RTMP by scheme or by the override extension. Other http and
 * file uris fall back to DefaultMediaSourceFactory, and a given override extension takes
 * precedence over the uri.
 */
package com.peltetra.player

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.peltetra.player.TestHost.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaSourceTest {

    /**
     * Only the class of the returned factory is compared, not its settings.
     */
    private fun factoryFor(uri: String, overrideExtension: String? = null) =
        buildMediaSourceFactory(app, MediaItem.fromUri(uri), null, overrideExtension)::class

    @Test
    fun choosesTheSourceByUriOrOverrideExtension() {
        // A SmoothStreaming uri is recognised by its .ism/Manifest path, not only by a file
        // extension.
        assertEquals(DashMediaSource.Factory::class, factoryFor("https://example.org/a.mpd"))
        assertEquals(SsMediaSource.Factory::class, factoryFor("https://example.org/a.ism/Manifest"))
        assertEquals(HlsMediaSource.Factory::class, factoryFor("https://example.org/a.m3u8"))
        assertEquals(DefaultMediaSourceFactory::class, factoryFor("https://example.org/a.mp4"))
        // A local file uri with no streaming extension takes the same default path as an http mp4.
        assertEquals(DefaultMediaSourceFactory::class, factoryFor("file:///sdcard/a.wav"))
        // The override extension wins over the uri.
        assertEquals(HlsMediaSource.Factory::class, factoryFor("https://example.org/live", "m3u8"))
        assertEquals(DashMediaSource.Factory::class, factoryFor("https://example.org/a.mp4", "mpd"))
        // RTMP, by scheme or by extension.
        assertEquals(ProgressiveMediaSource.Factory::class, factoryFor("rtmp://example.org/live"))
        assertEquals(ProgressiveMediaSource.Factory::class, factoryFor("https://example.org/live", "rtmp"))
    }
}
