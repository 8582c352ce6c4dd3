package tasks

import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.os.Build
import android.provider.MediaStore
import app.media.ReleaseRetrieverTask
import app.media.ScanRequest
import me.veltelor.video_player_app.MainActivity

/**
 * Runs a pending move from req.progress on: each video row gets its relative path set to req.name,
 * and its display name to req.label when that is set. Moved ids join req.results. When done, the
 * caller is answered on the UI thread through cancelMove.
 */
class TaskRunnable(
    private val kind: Int,
    private val req: ScanRequest,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.RELATIVE_PATH, req.name)
            if (req.label != null) put(MediaStore.MediaColumns.DISPLAY_NAME, req.label)
        }
        while (req.progress < req.paths.size) {
            val id = req.paths[req.progress].toString()
            try {
                if (activity.contentResolver.update(MainActivity.getVideoUri(id), values, null, null) > 0) {
                    req.results.add(id)
                }
            } catch (e: RecoverableSecurityException) {
                // On Android 10 the user is asked for this row; onActivityResult resumes the move.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    activity.runOnUiThread {
                        activity.startIntentSenderForResult(
                            e.userAction.actionIntent.intentSender, activity.writeRequestCode, null, 0, 0, 0
                        )
                    }
                    return
                }
            } catch (e: Exception) {
            }
            req.progress++
        }
        activity.runOnUiThread(ReleaseRetrieverTask(1, activity))
    }
}
