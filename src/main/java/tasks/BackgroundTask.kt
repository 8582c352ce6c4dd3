package tasks

import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import channel.ResultCallback
import java.io.File

/**
 * Copies a picked document into the app's cache under its display name, then answers the callback
 * on the UI thread with the copy's absolute path, or null when the document cannot be read.
 */
class BackgroundTask(
    private val activity: Activity,
    private val uri: Uri,
    private val callback: ResultCallback,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val path = try {
            val resolver = activity.contentResolver
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: uri.lastPathSegment ?: "picked"
            val copy = File(activity.cacheDir, File(name).name)
            resolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            copy.absolutePath
        } catch (e: Exception) {
            null
        }
        activity.runOnUiThread { callback.success(path) }
    }
}
