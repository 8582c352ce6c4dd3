/*
 * Builds a byte result for a path on whatever thread runs it, and always posts it to the callback
 * on the UI thread through a ByteResultTask tagged 1 or 2. With mode 0, the path is read as a
 * MediaStore audio ID and a square JPEG thumbnail is produced. Any other mode yields spectrum
 * bytes from a disk cache under cacheDir, or from SpectrumExtractor, which then refills the cache
 * and trims it. Each failure is swallowed and reported as null data.
 */
package app.media

import android.content.ContentUris
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import channel.ResultCallback
import java.io.ByteArrayOutputStream
import java.io.File
import me.veltelor.video_player_app.MainActivity

internal class SpectrumTask(
    private val activity: MainActivity,
    private val path: String,
    private val size: Int,
    private val callback: ResultCallback,
    private val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                var data: ByteArray? = null
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        // A non-numeric path throws here; the catch below turns that into null
                        // data.
                        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path.toLong())
                        val resolver = activity.contentResolver
                        val thumb = resolver.loadThumbnail(uri, Size(size, size), null)
                        val out = ByteArrayOutputStream()
                        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out)
                        thumb.recycle()
                        data = out.toByteArray()
                    } catch (e: Exception) {
                        data = null
                    }
                }
                // Reached on every path, including below API 29 where data stays null, so the
                // callback is always answered.
                activity.runOnUiThread(ByteResultTask(callback, data, 1))
            }
            else -> {
                var data: ByteArray? = null
                val active = ActiveIndexCheck(size, activity)
                // When this check returns true, nothing is read or extracted and null is posted
                // with tag 2.
                if (!active.invoke()) {
                    val cacheDir = activity.cacheDir
                    val audioFile = File(path)
                    val cacheRoot = File(cacheDir, "spectrum_v1")
                    // For example, a hashCode of -1 becomes the hex text ffffffff.
                    val hash = path.hashCode().toUInt().toString(16)
                    // Length and modification time are part of the key, so an edited file misses
                    // the cache and gets a new entry. The old entry stays until trimming removes
                    // it.
                    val cacheKey = hash + "_" + audioFile.length() + "_" + audioFile.lastModified()
                    val cacheFile = File(cacheRoot, "$cacheKey.bin")

                    var fromCache = false
                    try {
                        // Cache files of 5 bytes or fewer count as absent and are extracted again.
                        if (cacheFile.isFile && cacheFile.length() > 5L) {
                            // Touching the file keeps a cache hit among the newest when trimming
                            // sorts by modification time.
                            cacheFile.setLastModified(System.currentTimeMillis())
                            data = cacheFile.readBytes()
                            fromCache = true
                        }
                    } catch (e: Exception) {
                    }

                    if (!fromCache) {
                        try {
                            data = SpectrumExtractor.extract(path, active)
                        } catch (e: Exception) {
                            data = null
                        }

                        if (data != null) {
                            try {
                                cacheRoot.mkdirs()
                                // A failed write or trim is ignored, and the extracted data is
                                // still posted.
                                cacheFile.writeBytes(data)
                                val files = cacheRoot.listFiles()
                                // Limit the cache to 150 files
                                if (files != null && files.size > 150) {
                                    val sorted = files.toList().sortedBy { it.lastModified() }
                                    // With 153 files, the 3 least recently used are
                                    // deleted.
                                    for (f in sorted.take(files.size - 150)) {
                                        f.delete()
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
                activity.runOnUiThread(ByteResultTask(callback, data, 2))
            }
        }
    }
}
