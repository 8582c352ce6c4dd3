/*
 * Drives the frames and files channels through the host to check video trimming, frame grabbing,
 * audio spectra and album art. Before each call, media rows and extractor tracks are registered on
 * the host. value asserts that the call replied. The spectrum tests decode a synthetic sine and
 * then check that the cache still answers once the source can't be decoded.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import example.DeviceExtractor
import example.HostBase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever

class DecodingJobsTest : HostBase() {
    private val frames get() = activity.framesChannel

    /**
     * Asserts that the reply starts with the JPEG start marker and returns the decoded width and
     * height.
     */
    private fun size(jpeg: Any?) = (jpeg as ByteArray).let {
        assertEquals(listOf(0xff.toByte(), 0xd8.toByte()), it.take(2))
        BitmapFactory.decodeByteArray(it, 0, it.size).let { bitmap -> bitmap.width to bitmap.height }
    }

    /** A mono 16-bit PCM sine of a second at 44.1 kHz, as a file with its extractor track. */
    private fun sine(name: String, mime: String = "audio/raw"): String {
        // Two bytes for each of 44100 samples, little-endian.
        val pcm = ByteBuffer.allocate(2 * 44100).order(ByteOrder.LITTLE_ENDIAN)
        // A 1 kHz tone at amplitude 12000, inside the 16-bit range.
        repeat(44100) { pcm.putShort((12000 * Math.sin(2 * Math.PI * 1000 * it / 44100)).toInt().toShort()) }
        val file = File(activity.cacheDir, name).apply { writeBytes(pcm.array()) }
        val format = mapOf("mime" to mime, "sample-rate" to 44100, "channel-count" to 1, "max-input-size" to 8192, "durationUs" to 1_000_000)
        // The same PCM bytes become the extractor's track data for the file's path.
        host.track(file.path, format, pcm.array())
        return file.path
    }

    @Test
    fun trimVideoCopiesFromTheSyncSampleBeforeTheStartThroughTheEnd() {
        host.launch()
        // Ten 1 KB blocks, each filled with its own index, so the copied range shows which blocks
        // were kept.
        val data = ByteArray(10 * 1024) { (it / 1024).toByte() }
        val id = host.media("video", mapOf("_display_name" to "a.mp4"), data).lastPathSegment!!
        val format = mapOf("mime" to "video/avc", "max-input-size" to 1024, "durationUs" to 10_000_000, "i-frame-interval" to 2)
        host.track("content://media/external/video/media/$id", format, data)
        val trim = mapOf("id" to id, "startMs" to 3000, "endMs" to 6000, "name" to "cut.mp4", "relativePath" to "Movies/")
        assertEquals(true, value(activity.filesChannel, "trimVideo", trim))
        val cut = host.rows("video").single { it["_display_name"] == "cut.mp4" }
        assertEquals("0", cut["is_pending"])
        // The 3000 ms start falls back to the sync sample at 2 s, so blocks 2 to 6 (bytes 2048 to
        // 7167) are expected, ending at the 6 s sample.
        assertArrayEquals(data.copyOfRange(2 * 1024, 7 * 1024), fileOf(cut["_id"] as String).readBytes())
        val song = host.media("video", mapOf("_display_name" to "song.mp4"), data).lastPathSegment!!
        host.track("content://media/external/video/media/$song", format + ("mime" to "audio/raw"), data)
        // A track whose mime is audio makes the trim fail.
        assertEquals(false, value(activity.filesChannel, "trimVideo", trim + ("id" to song) + ("name" to "none.mp4")))
        // Two sources plus the first cut: the failed trim leaves no row behind.
        assertEquals(3, host.rows("video").size)
    }

    @Test
    fun frameAtRepliesAScaledJpegAndKeepsTheRetrieverPerPath() {
        host.launch()
        ShadowMediaMetadataRetriever.addFrame("/v.mp4", 2_000_000, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888))
        val at = mapOf("path" to "/v.mp4", "positionMs" to 2000, "width" to 320)
        // Asking for width 320 keeps the 640x360 frame's ratio, which gives 320x180.
        assertEquals(320 to 180, size(value(frames, "frameAt", at)))
        val retriever = activity.retriever
        value(frames, "frameAt", at)
        // A second call on the same path reuses the same retriever.
        assertSame(retriever, activity.retriever)
        value(frames, "release")
        // The release takes effect later, so the test idles until the retriever is gone. The
        // stored path is cleared with it.
        host.idleUntil { activity.retriever == null }
        assertNull(activity.mediaPath)
        // A path with no frame replies null.
        assertNull(value(frames, "frameAt", at + ("path" to "/missing.mp4")))
    }

    @Test
    fun audioSpectrumRepliesBandsAndServesTheCache() {
        host.launch()
        host.decoder("audio/raw")
        val path = sine("sine.pcm")
        val bytes = value(frames, "audioSpectrum", mapOf("path" to path)) as ByteArray
        assertEquals(40000, ByteBuffer.wrap(bytes).int)
        assertEquals(0x20.toByte(), bytes[4])
        // Five header bytes, then 25 frames of 32 band bytes each: 5 + 800 = 805.
        assertEquals(5 + 25 * 32, bytes.size)
        // The band that holds bin 1000*2048/44100, which is 46 in integer division.
        val band = Spectrogram(44100).let { s -> (0 until 32).single { 1000 * 2048 / 44100 in s.bandStart[it] until s.bandEnd[it] } }
        // In frame 12 the tone's band is at full scale.
        assertEquals(0xff.toByte(), bytes[5 + 32 * 12 + band])
        // With the extractor's sources cleared, the file can't be decoded again, so a matching
        // reply must come from the cache.
        DeviceExtractor.sources.clear()
        assertArrayEquals(bytes, value(frames, "audioSpectrum", mapOf("path" to path)) as ByteArray)
        // The cache keeps 150 files and drops the least recently used.
        val cache = File(activity.cacheDir, "spectrum_v1")
        // 150 stale entries whose times run 1000 s, 2000 s and so on, so the lowest numbers are
        // the oldest.
        val old = (0 until 150).map { File(cache, "$it.bin").apply { writeBytes(ByteArray(6)); setLastModified(1_000_000L * (it + 1)) } }
        assertArrayEquals(bytes, value(frames, "audioSpectrum", mapOf("path" to path)) as ByteArray)
        // The sine's own entry makes 151 files, and this new file makes 152. The two oldest, 0.bin
        // and 1.bin, go, and 2.bin stays.
        value(frames, "audioSpectrum", mapOf("path" to sine("other.pcm")))
        assertEquals(150, cache.list()!!.size)
        assertEquals(listOf(false, false, true), old.take(3).map { it.exists() })
    }

    @Test
    fun aNewerSpectrumRequestMakesTheRunningOneReplyNull() {
        host.launch()
        // Each decoded buffer bumps activity.counter, as a newer request does, so the running job
        // finds itself superseded.
        host.decoder("audio/x-test") { input, output ->
            activity.counter.incrementAndGet()
            output.put(input)
        }
        assertEquals("null", call(frames, "audioSpectrum", mapOf("path" to sine("sine.pcm", "audio/x-test"))).text)
        // A superseded job writes nothing to the cache.
        assertFalse(File(activity.cacheDir, "spectrum_v1").exists())
    }

    @Test
    fun albumArtRepliesTheRowsArtAtTheSizeAsked() {
        host.launch()
        val art = File(activity.cacheDir, "art.png").apply { writeBytes(png(600, 600)) }
        val id = host.media("audio", mapOf("_display_name" to "s.mp3", "album_art" to art.path), null).lastPathSegment
        // Size 100 scales the 600x600 art to 100x100.
        assertEquals(100 to 100, size(value(frames, "albumArt", mapOf("id" to id, "size" to 100))))
        // An id with no row replies null.
        assertNull(value(frames, "albumArt", mapOf("id" to "x")))
    }
}
