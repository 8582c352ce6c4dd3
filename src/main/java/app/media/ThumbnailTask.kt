/*
 * Produces a JPEG thumbnail of the video frame near timeMs, fitted within size pixels on each
 * side, and sends the bytes, or null on any failure, to the callback on the UI thread. A
 * MediaMetadataRetriever is cached in the activity's retriever field, paired with the source it
 * was opened on in mediaPath, and reused while consecutive requests name the same path.
 */
package app.media

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import channel.ResultCallback
import me.veltelor.video_player_app.MainActivity
import java.io.ByteArrayOutputStream

class ThumbnailTask(
    val activity: MainActivity,
    val path: String,
    val timeMs: Long,
    val size: Int,
    val callback: ResultCallback,
) : Runnable {

    override fun run() {
        val source = path
        var jpeg: ByteArray? = null
        try {
            // A different source releases the cached retriever and clears both fields before
            // opening the new one, so if setDataSource throws, the fields stay null and the next
            // request tries again.
            if (activity.mediaPath != source) {
                try {
                    activity.retriever?.release()
                } catch (_: Exception) {
                }
                activity.retriever = null
                activity.mediaPath = null
                activity.retriever = MediaMetadataRetriever().apply {
                    // A source that fails to open releases its own retriever.
                    try { setDataSource(source) } catch (e: Exception) { release(); throw e }
                }
                activity.mediaPath = source
            }
            val local = activity.retriever
            if (local != null) {
                // Milliseconds become microseconds, the unit the retriever takes;
                // OPTION_CLOSEST_SYNC returns the nearest sync frame rather than the exact time.
                val us = timeMs * 1000L
                try {
                    val bmp: Bitmap? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                        // API 27+: scaled frame from the helper.
                        local.getScaledFrameAtTime(
                            us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            size, size,
                        )
                    } else {
                        // Older releases: grab a sync frame and scale it down.
                        val raw = local.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        if (raw == null) {
                            null
                        } else {
                            // Scale comes from the longer side and frames are never enlarged: size
                            // 256 on a 1024x512 frame gives 0.25 and a 256x128 bitmap, while a
                            // 200x100 frame is returned as is. maxOf(1, ...) keeps a very thin
                            // frame from scaling to zero width or height.
                            val scale = size.toFloat() / maxOf(raw.width, raw.height)
                            if (scale >= 1f) {
                                raw
                            } else {
                                val w = maxOf(1, (raw.width * scale).toInt())
                                val h = maxOf(1, (raw.height * scale).toInt())
                                Bitmap.createScaledBitmap(raw, w, h, true).also { raw.recycle() }
                            }
                        }
                    }
                    if (bmp != null) {
                        val stream = ByteArrayOutputStream()
                        // Quality 70 out of 100; the bitmap is recycled once its bytes are in the
                        // stream.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream)
                        bmp.recycle()
                        jpeg = stream.toByteArray()
                    }
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
        // Reached after any Exception above is swallowed, so the caller gets a null reply instead
        // of an error.
        activity.runOnUiThread { callback.success(jpeg) }
    }
}
