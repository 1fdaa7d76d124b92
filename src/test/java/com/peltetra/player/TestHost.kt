package com.peltetra.player

import android.app.Application
import android.media.MediaCodecInfo
import android.net.Uri
import android.media.MediaFormat
import android.os.Looper
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheWriter
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The host's part under Robolectric: a pass-through decoder for raw audio, the main looper stepped
 * while ExoPlayer's own thread works, and short WAV files to play.
 */
object TestHost {

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun addRawAudioDecoder() {
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_AUDIO_RAW,
            ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input: ByteBuffer, output: ByteBuffer ->
                output.put(input)
            }
        )
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("raw.decoder")
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1))
                        .setProfileLevels(arrayOf<MediaCodecInfo.CodecProfileLevel>())
                        .build()
                )
                .build()
        )
    }

    /** Steps the main looper until [done] holds, failing after [timeoutMs] of real time. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Steps the main looper through [ms] of its clock. */
    fun idleFor(ms: Long) {
        repeat((ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Serves the files of [dir] over HTTP on the loopback address. */
    fun serve(dir: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val bytes = File(dir, exchange.requestURI.path.substringAfterLast('/')).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }

    fun HttpServer.url(name: String) = "http://${address.address.hostAddress}:${address.port}/$name"

    /** Fills [cache] with the content at [uri], as a download would. */
    fun fill(cache: Cache, uri: String) = CacheWriter(
        CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
            .createDataSource(), DataSpec(Uri.parse(uri)), null, null
    ).cache()

    /** Writes a 16-bit mono WAV of silence at 8 kHz lasting [ms]. */
    fun wav(dir: File, name: String, ms: Int): File {
        val dataSize = 8000 * 2 * ms / 1000
        val buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(dataSize)
        return File(dir, name).apply { writeBytes(buffer.array()) }
    }
}
