/*
 * Copies media into the shared MediaStore on a worker thread and reports the outcome to a
 * ResultCallback on the activity's UI thread. The two public constructors take the same arguments
 * in a different order, and that order alone picks the mode: activity first gives mode 0, paths
 * first gives mode 1. Mode 0 overwrites one existing audio row, named by the numeric id in the
 * first entry of paths, with the bytes of the file at path, then has the media scanner re-index
 * it. Mode 1 copies each entry of paths into a new video row under the relative folder path and
 * replies with how many copies completed.
 */
package app.media

import android.content.ContentUris
import android.content.ContentValues
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import channel.ResultCallback
import me.veltelor.video_player_app.MainActivity
import java.io.File
import java.io.FileInputStream

/**
 * The constructor is private, so mode is set only through the two public constructors; any value
 * other than 0 runs the else branch.
 */
class GalleryExportTask private constructor(
    val mode: Int,
    val activity: MainActivity,
    val paths: List<String>,
    val path: String,
    val callback: ResultCallback,
) : Runnable {

    constructor(activity: MainActivity, paths: List<String>, path: String, callback: ResultCallback) :
        this(mode = 0, activity, paths, path, callback)

    constructor(paths: List<String>, activity: MainActivity, path: String, callback: ResultCallback) :
        this(mode = 1, activity, paths, path, callback)

    override fun run() {
        when (mode) {
            0 -> {
                // With an empty paths list the id parse below throws, so the catch replies false.
                val path = paths.firstOrNull().orEmpty()
                val filePath = this.path
                val result = callback

                // Replies are posted through runOnUiThread because this task runs off the UI
                // thread.
                fun reply(success: Boolean) {
                    activity.runOnUiThread { result.success(success) }
                }

                try {
                    val id = path.toLong()
                    val contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                    // Mode "wt" truncates the existing content before writing, so a shorter source
                    // file leaves no old bytes at the end; a null stream is answered with false.
                    val out = activity.contentResolver.openOutputStream(contentUri, "wt")
                        ?: run { reply(false); return }
                    out.use {
                        FileInputStream(File(filePath)).use { input ->
                            input.copyTo(out, DEFAULT_BUFFER_SIZE)
                        }
                    }

                    // The DATA column supplies a filesystem path for the scanner; if the row has
                    // none, the copy is reported as done without scanning.
                    val outPath = activity.contentResolver.query(
                        contentUri, arrayOf(MediaStore.MediaColumns.DATA),
                        null, null, null,
                    )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                    if (outPath == null) {
                        reply(true)
                    } else {
                        // The success reply waits for the scan-completed listener, so the caller
                        // hears back only after the scanner has handled outPath.
                        MediaScannerConnection.scanFile(
                            activity, arrayOf(outPath), null,
                            MediaScannerConnection.OnScanCompletedListener { _, _ ->
                                reply(true)
                            },
                        )
                    }
                    return
                } catch (e: Exception) {
                    reply(false)
                    return
                }
            }

            else -> {
                val result = callback
                // Counts only items whose copy finished and whose pending flag was cleared, so
                // skipped or failed items add nothing and an empty paths list replies 0.
                var n = 0
                if (paths.isNotEmpty()) {
                    for (ps in paths) {
                        // Declared per item, so a failure deletes only the row inserted for that
                        // item.
                        var insertedUri: Uri? = null
                        try {
                            val input = MainActivity.getVideoUri(ps)

                            // Get source title / mime type for naming.
                            var title: String? = null
                            var mime: String? = null
                            // If the query returns no row, title and mime stay null and the
                            // defaults below are used.
                            activity.contentResolver.query(
                                input,
                                arrayOf(MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.MIME_TYPE),
                                null, null, null,
                            )?.use { c ->
                                if (c.moveToFirst()) {
                                    title = c.getString(0)
                                    mime = c.getString(1)
                                }
                            }

                            val cv = ContentValues().apply {
                                // The fallback name is built from the entry itself, e.g. entry 42
                                // gives video_42.mp4.
                                put(MediaStore.Video.Media.DISPLAY_NAME, title ?: "video_$ps.mp4")
                                put(MediaStore.Video.Media.MIME_TYPE, mime ?: "video/mp4")
                                put(MediaStore.Video.Media.RELATIVE_PATH, path)
                                // IS_PENDING 1 keeps the new row hidden from other apps while its
                                // bytes are written; it is cleared only after the copy succeeds.
                                put(MediaStore.Video.Media.IS_PENDING, 1)
                            }
                            val collection = MediaStore.Video.Media.getContentUri(
                                MediaStore.VOLUME_EXTERNAL_PRIMARY,
                            )
                            val output = activity.contentResolver.insert(collection, cv)
                            // A refused insert skips the item without counting it; there is no row
                            // to clean up.
                            if (output == null) continue
                            insertedUri = output

                            // Missing streams become exceptions so that the catch removes the
                            // pending row.
                            val ins = activity.contentResolver.openInputStream(input)
                                ?: error("no input")
                            ins.use { inp ->
                                val outs = activity.contentResolver.openOutputStream(output)
                                    ?: error("no output")
                                outs.use { out -> inp.copyTo(out, 64 * 1024) }
                            }

                            val done = ContentValues().apply {
                                put(MediaStore.Video.Media.IS_PENDING, 0)
                            }
                            activity.contentResolver.update(output, done, null, null)
                            n++
                        } catch (e: Exception) {
                            // A failing delete is ignored so the loop moves on to the next item.
                            insertedUri?.let {
                                try {
                                    activity.contentResolver.delete(it, null, null)
                                } catch (_: Exception) {
                                }
                            }
                        }
                    }
                }
                // One reply for the whole batch, sent after every item has been tried.
                activity.runOnUiThread { result.success(n) }
                return
            }

        }
    }
}
