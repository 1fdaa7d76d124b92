/*
 * Stand-in for the device's audio output under Robolectric (the tests and the example): Robolectric's
 * AudioTrack counts every frame written as played at once, so a file would play in a few
 * milliseconds; this one plays the frames at the track's sample rate on the (fake) clock.
 */
package com.peltetra.player

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    /** When the first frame was written since the track began or was flushed. */
    private var start = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition()
        if (written == 0) return 0
        if (start < 0) start = SystemClock.elapsedRealtime()
        val played = (SystemClock.elapsedRealtime() - start) * track.sampleRate / 1000
        return minOf(written.toLong(), played).toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        start = -1
    }
}
