/*
 * Cuts the range from startMs to endMs out of a video without re-encoding, by copying compressed
 * samples from a MediaExtractor into a MediaMuxer that writes an MPEG-4 file into a new pending
 * MediaStore video row named displayName under relativePath. The row becomes visible only after
 * the muxer has stopped, and on any exception it is deleted. The extractor and muxer are released
 * in the finally block, and the callback receives true or false on the UI thread.
 */
package app.media

import android.content.ContentValues
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.provider.MediaStore
import channel.ResultCallback
import me.veltelor.video_player_app.MainActivity
import java.nio.ByteBuffer
import java.util.HashMap

class VideoTrimTask(
    val activity: MainActivity,
    val sourceUri: String,
    val startMs: Long,
    val endMs: Long,
    val displayName: String,
    val relativePath: String,
    val callback: ResultCallback,
) : Runnable {

    override fun run() {
        val source = sourceUri
        val start = startMs
        val name = displayName
        val folder = relativePath

        // Holds the pending row we will create so we can delete it on failure.
        var insertedUri: Uri? = null
        // Kept outside the pfd.use block so the finally can release the muxer even when an
        // exception interrupts writing.
        var muxer: MediaMuxer? = null
        val extractor = MediaExtractor()
        var success = false
        try {
            val inputUri = MainActivity.getVideoUri(source)
            extractor.setDataSource(activity, inputUri, null)

            // Create a pending row in the shared gallery.
            val cv = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, folder)
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val output = activity.contentResolver.insert(collection, cv)
            // A refused insert only reports false; there is no row to delete.
            if (output == null) {
                success = false
            } else {
                insertedUri = output
                val pfd = activity.contentResolver.openFileDescriptor(output, "rw")
                    ?: error("no output")
                pfd.use {
                    val mux = MediaMuxer(pfd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    muxer = mux

                    // Copy every video+audio track; remember source -> destination index.
                    val trackMap = HashMap<Int, Int>()
                    // The sample buffer starts at 1 MiB and grows to the largest
                    // KEY_MAX_INPUT_SIZE any selected track declares, so readSampleData can hold a
                    // whole sample.
                    var maxInputSize = 1 shl 20
                    var hasVideo = false
                    val trackCount = extractor.trackCount
                    // Only video and audio tracks are added to the muxer and selected; any other
                    // track is neither read nor written.
                    for (t in 0 until trackCount) {
                        val fmt = extractor.getTrackFormat(t)
                        val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                        val isVideo = mime.startsWith("video/")
                        if (!isVideo && !mime.startsWith("audio/")) continue
                        try {
                            trackMap[t] = mux.addTrack(fmt)
                        } catch (e: Exception) {
                            // Skip a track the muxer rejects; a rejected video track is rethrown.
                            if (isVideo) throw e
                            continue
                        }
                        extractor.selectTrack(t)
                        if (isVideo) hasVideo = true
                        if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                            maxInputSize = maxOf(maxInputSize, fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                        }
                    }
                    // Sources with no video track fail here and take the delete path.
                    if (!hasVideo) error("no video track")

                    // Preserve the source rotation.
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(activity, inputUri)
                        // setOrientationHint has to be called before mux.start, so rotation is
                        // read here; a missing or unreadable value sets no hint.
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                            ?.toIntOrNull()?.let { mux.setOrientationHint(it) }
                    } catch (_: Exception) {
                    } finally {
                        try { mmr.release() } catch (_: Exception) {}
                    }

                    mux.start()

                    val startUs = start * 1000L
                    val endUs = endMs * 1000L
                    // Seeking to the previous sync sample makes the output begin on a keyframe at
                    // or before startMs, so it can start slightly early.
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    val buf = ByteBuffer.allocate(maxInputSize)
                    val info = MediaCodec.BufferInfo()
                    // Timestamps are rebased on the first sample read: if that sync frame is at
                    // 4,200,000 us, a sample at 4,233,000 us is written at 33,000 us. A negative
                    // sampleTime is treated as 0.
                    var firstTs = extractor.sampleTime
                    if (firstTs < 0) firstTs = 0L

                    while (true) {
                        val size = extractor.readSampleData(buf, 0)
                        if (size < 0) break
                        val ts = extractor.sampleTime
                        // The first sample past endUs, on any track, ends the copy for all tracks.
                        if (ts > endUs) break
                        val destTrack = trackMap[extractor.sampleTrackIndex]
                        if (destTrack != null) {
                            // The extractor's sync flag becomes the muxer's key-frame flag; other
                            // sample flags are dropped.
                            val flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                                MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                            // coerceAtLeast(0) keeps samples timed before firstTs, for example
                            // audio read after the seek, from getting negative times.
                            info.set(0, size, (ts - firstTs).coerceAtLeast(0L), flags)
                            mux.writeSampleData(destTrack, buf, info)
                        }
                        extractor.advance()
                    }

                    // Stopped inside pfd.use so the MP4 is finalized before the file descriptor
                    // closes.
                    mux.stop()
                }

                val done = ContentValues().apply {
                    put(MediaStore.Video.Media.IS_PENDING, 0)
                }
                // Clearing IS_PENDING publishes the finished file to other apps.
                activity.contentResolver.update(output, done, null, null)
                success = true
            }
        } catch (e: Exception) {
            // Drop the partially-written row.
            insertedUri?.let {
                try {
                    activity.contentResolver.delete(it, null, null)
                } catch (_: Exception) {
                }
            }
            success = false
        } finally {
            // Each release is guarded so a muxer that fails to release cannot stop
            // extractor.release from running.
            try { muxer?.release() } catch (_: Exception) {}
            extractor.release()
        }

        activity.runOnUiThread { callback.success(success) }
    }
}
