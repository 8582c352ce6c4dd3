// The device's side under Robolectric, which the host example feeds and the tests use too: a media
// scanner that reports each path as scanned, a frame retriever that scales the frames it was given,
// and a media extractor that splits a track's data into timed samples.
package example

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@Implements(MediaScannerConnection::class)
class DeviceScanner {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(
            context: Context, paths: Array<String>, mimeTypes: Array<String>?,
            callback: MediaScannerConnection.OnScanCompletedListener?
        ) {
            paths.forEach { callback?.onScanCompleted(it, Uri.fromFile(File(it))) }
        }
    }
}

/** Frames are added with ShadowMediaMetadataRetriever.addFrame; a scaled frame fits the size asked. */
@Implements(MediaMetadataRetriever::class)
class DeviceFrames : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? {
        val frame = getFrameAtTime(timeUs, option) ?: return null
        val scale = minOf(1f, dstWidth.toFloat() / frame.width, dstHeight.toFloat() / frame.height)
        return Bitmap.createScaledBitmap(
            frame, maxOf(1, (frame.width * scale).toInt()), maxOf(1, (frame.height * scale).toInt()), true
        )
    }
}

/**
 * A track's data is cut into samples of its format's max-input-size bytes, spread evenly over its
 * duration. Every audio sample is a sync sample; a video track has one every i-frame-interval
 * seconds. Selected tracks are read interleaved by time.
 */
@Implements(MediaExtractor::class)
class DeviceExtractor {
    class Track(val format: MediaFormat, val data: ByteArray) {
        val sampleSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
        val count = maxOf(1, (data.size + sampleSize - 1) / sampleSize)
        val sampleUs = format.getLong(MediaFormat.KEY_DURATION, 1_000_000L) / count
        val syncEvery = if (format.getString(MediaFormat.KEY_MIME)!!.startsWith("video/")) {
            maxOf(1L, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1) * 1_000_000L / maxOf(1L, sampleUs)).toInt()
        } else 1
    }

    companion object {
        val sources = HashMap<String, MutableList<Track>>()

        /** Adds a track to a path, or to a content uri. */
        fun addTrack(source: String, format: MediaFormat, data: ByteArray) {
            sources.getOrPut(source) { mutableListOf() } += Track(format, data)
        }
    }

    private var tracks: List<Track> = emptyList()
    private val selected = sortedSetOf<Int>()
    private var positions = IntArray(0)

    private fun open(source: String) {
        tracks = sources[source] ?: throw java.io.IOException("no media at $source")
        positions = IntArray(tracks.size)
    }

    @Implementation
    fun setDataSource(path: String) = open(path)

    @Implementation
    fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) = open(uri.toString())

    @Implementation
    fun getTrackCount(): Int = tracks.size

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = tracks[index].format

    @Implementation
    fun selectTrack(index: Int) {
        selected += index
    }

    /** The selected track whose next sample comes first. */
    private fun current(): Int? =
        selected.filter { positions[it] < tracks[it].count }.minByOrNull { positions[it] * tracks[it].sampleUs }

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val t = current() ?: return -1
        val track = tracks[t]
        val start = positions[t] * track.sampleSize
        val size = minOf(track.sampleSize, track.data.size - start)
        buffer.limit(buffer.capacity()).position(offset)
        buffer.put(track.data, start, size)
        buffer.position(offset)
        buffer.limit(offset + size)
        return size
    }

    @Implementation
    fun getSampleTime(): Long = current()?.let { positions[it] * tracks[it].sampleUs } ?: -1L

    @Implementation
    fun getSampleTrackIndex(): Int = current() ?: -1

    @Implementation
    fun getSampleFlags(): Int =
        current()?.let { if (positions[it] % tracks[it].syncEvery == 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0 } ?: 0

    @Implementation
    fun advance(): Boolean {
        val t = current() ?: return false
        positions[t]++
        return current() != null
    }

    /** Each selected track goes to its last sync sample at or before timeUs. */
    @Implementation
    fun seekTo(timeUs: Long, mode: Int) {
        for (t in selected) {
            val track = tracks[t]
            val index = minOf((timeUs / maxOf(1L, track.sampleUs)).toInt(), track.count - 1)
            positions[t] = index - index % track.syncEvery
        }
    }

    @Implementation
    fun release() {
    }
}

/** The system's picture-in-picture window: remembers the aspect ratio it was entered with. */
@Implements(android.app.Activity::class)
class DevicePip : org.robolectric.shadows.ShadowActivity() {
    var aspectRatio: android.util.Rational? = null

    @Implementation
    override fun enterPictureInPictureMode(params: android.app.PictureInPictureParams): Boolean {
        aspectRatio = params.aspectRatio
        return super.enterPictureInPictureMode(params)
    }
}
