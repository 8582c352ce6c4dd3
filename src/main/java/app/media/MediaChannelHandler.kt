/*
 * Answers method-channel calls for the media side of the app, choosing a set of commands by the
 * kind fixed at construction. Kind 0 hands over launch data once, and kind 1 handles
 * picture-in-picture support, aspect ratio and auto-enter. Kind 2 handles device facts, the music
 * home-screen widgets and media-management access, and kind 3 handles media-store changes,
 * folders, downloads, picks and scans. Any other kind serves frames, spectra and album art. Quick
 * commands reply inline, while slow ones pass the ResultCallback to a task on an activity executor
 * or to an activity helper that replies later.
 */
package app.media

import android.Manifest
import android.app.DownloadManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import channel.ResultCallback
import channel.MethodCall
import channel.MethodCallHandler
import java.io.File
import me.veltelor.video_player_app.MainActivity
import me.veltelor.video_player_app.MusicWidgetLargeProvider
import me.veltelor.video_player_app.MusicWidgetProvider
import widget.WidgetViews

/**
 * Each kind serves its own set of method names; a name that kind does not know goes to result.notImplemented().
 */
class MediaChannelHandler(private val kind: Int, private val activity: MainActivity) : MethodCallHandler {
    /**
     * Kinds other than 0 to 3 all fall into the last branch. Branches that queue a task return
     * without replying, so the task must answer the result.
     */
    override fun onMethodCall(
        result: ResultCallback, call: MethodCall
    ) { when (kind) { 0 -> {
        // The data is cleared after it is sent, so a second call gets null until the activity
        // stores new data.
        if (call.method == "takeLaunchMedia") { result.success(activity.pendingIntentData); activity.pendingIntentData = null } else result.notImplemented() }

    1 -> {
        when (call.method) {
            "isSupported" -> result.success(Build.VERSION.SDK_INT >= 26) // API 26
            "enter" -> {
                // A missing width or height falls back to 16 or 9. Both values are stored on the
                // activity before enterPip is called.
                activity.pipAspectWidth = (call.argument("width") as Int?) ?: 16
                activity.pipAspectHeight = (call.argument("height") as Int?) ?: 9
                result.success(activity.enterPip())
            }
            "setAspectRatio" -> {
                activity.pipAspectWidth = (call.argument("width") as Int?) ?: 16
                activity.pipAspectHeight = (call.argument("height") as Int?) ?: 9
                result.success(null)
            }
            "setAutoEnterOnLeave" -> {
                // Any non-Boolean argument, including null, turns auto-enter off.
                activity.autoEnterPip = call.arguments as? Boolean ?: false
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    2 -> {
        // The mask turns the signed ARGB int into an unsigned value. For example, the int
        // -16777216 (0xFF000000) is sent as 4278190080. Below API 31 the reply is null.
        when (call.method) { "accentColor" -> result.success(
            if (Build.VERSION.SDK_INT >= 31)
                activity.resources.getColor(android.R.color.system_accent1_500, activity.theme).toLong() and 0xffffffffL
            else null
        )
        "sdkInt" -> result.success(Build.VERSION.SDK_INT)
        "storageRoot" -> result.success(Environment.getExternalStorageDirectory().absolutePath)
        "updateMusicWidget" -> {
            // The application context is used so the stored values and widget updates do not
            // depend on the activity instance.
            val ctx = activity.applicationContext
            val title = call.argument("title") as String?
            val artist = call.argument("artist") as String?
            val playing = (call.argument("playing") as Boolean?) ?: false
            val art = call.argument("art") as ByteArray?
            val artChanged = (call.argument("artChanged") as Boolean?) ?: false
            // apply() writes asynchronously, so the widget views built below may run before the
            // write reaches disk.
            ctx.getSharedPreferences("music_widget", Context.MODE_PRIVATE).edit()
                .putString("title", title).putString("artist", artist)
                .putBoolean("playing", playing).apply()
            // The art file is only touched when artChanged is true. Then null art deletes the file
            // and any write or delete failure is ignored.
            if (artChanged) {
                val f = File(ctx.filesDir, "music_widget_art.jpg")
                try { if (art == null) f.delete() else f.writeBytes(art) } catch (_: Exception) {}
            }
            val mgr = AppWidgetManager.getInstance(ctx)
            // Each widget class is updated separately with its own layout and width, and a class
            // with no placed widgets is skipped.
            for (p in arrayOf(MusicWidgetProvider(), MusicWidgetLargeProvider())) {
                val ids = mgr.getAppWidgetIds(ComponentName(ctx, p.javaClass))
                if (ids.isNotEmpty()) mgr.updateAppWidget(
                    ids,
                    WidgetViews.create(ctx, p.getLayoutResId(), p.getWidthDp())
                )
            }
            result.success(null)
        }
        "requestManageMedia" -> { // API 31 gate
            // The reply is true when the settings screen was launched. This says nothing about
            // whether access was granted.
            var ok = false
            if (Build.VERSION.SDK_INT >= 31) { try {
                activity.startActivity(Intent(
                    "android.settings.REQUEST_MANAGE_MEDIA", Uri.parse("package:${activity.packageName}")
                ))
                ok = true } catch (_: Exception) {} }
            result.success(ok) }
        "canManageMedia" -> { // API 31 gate
            var ok = false
            // The location permission is only requested once media management is already allowed.
            // The reply is sent at once and does not wait for the permission outcome.
            if (Build.VERSION.SDK_INT >= 31) { try { ok = MediaStore.canManageMedia(activity) }
            catch (_: Exception) { }
                // Once media management is granted, also ask for media location access.
                if (ok && activity.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                    try { activity.requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_MEDIA_LOCATION),
                        activity.moveRequestCode) } catch (_: Exception) {} } }
            result.success(ok) }
        else -> result.notImplemented() }
    }

    3 -> {
        // These two are read for every kind-3 call. A missing list becomes empty.
        val ids = call.argument("ids") as List<String>? ?: emptyList()
        val relativePath = call.argument("relativePath") as String? ?: ""
        when (call.method) {
            "mediaSizes" -> activity.ioExecutor.execute(MediaQueryTask(activity, result, 0))
            "trashedVideos" -> activity.ioExecutor.execute(MediaQueryTask(activity, result, 2))
            "audioInfo" -> activity.ioExecutor.execute(MediaQueryTask(activity, result, 1))
            "setTrashed" -> {
                // When the flag is absent the media is trashed. Passing false builds a request
                // that restores it instead.
                val trashed = call.argument("trashed") as Boolean? ?: true
                activity.pickMedia(ids, result, false, TrashRequestFactory(activity, trashed))
            }
            "moveVideos" -> { // API 29 gate
                // The error is sent before any activity helper is reached.
                if (Build.VERSION.SDK_INT < 29) result.error("unsupported", "Requires Android 10+", null)
                else activity.moveMedia(ids, relativePath, result, null)
            }
            "copyVideos" -> { // API 29 gate
                if (Build.VERSION.SDK_INT < 29) result.error("unsupported", "Requires Android 10+", null)
                else activity.ioExecutor.execute(GalleryExportTask(ids, activity, relativePath, result))
            }

        "trimVideo" -> { // API 29 gate
            val id = call.argument("id") as String?  ?: ""
            // The times are read as Number so that both Int and Long arguments work. For example,
            // 1500 becomes 1500L, and a missing time becomes 0.
            val startMs = (call.argument("startMs") as Number?)?.toLong() ?: 0L
            val endMs = (call.argument("endMs") as Number?)?.toLong() ?: 0L
            val displayName = call.argument("name") as String? ?: "clip.mp4"
            if (Build.VERSION.SDK_INT < 29) result.error("unsupported", "Requires Android 10+", null)
            else activity.ioExecutor.execute(
                VideoTrimTask(activity, id, startMs, endMs, displayName, relativePath, result)
            )
        }

        "renameVideo" -> { // API 29 gate + same batch move as move
            // The rename goes through the same moveMedia path as moveVideos, with the new name as
            // the last argument.
            val name = call.argument("name") as String? ?: ""
            if (Build.VERSION.SDK_INT < 29) result.error("unsupported", "Requires Android 10+", null)
            else activity.moveMedia(ids, relativePath, result, name)
        }
        "createFolder" -> {
            val made = try {
                val dir = File(Environment.getExternalStorageDirectory(),relativePath)
                // isDirectory short-circuits, so an existing folder reports true without calling
                // mkdirs. A path taken by a plain file gives false.
                dir.isDirectory || dir.mkdirs()
            } catch (_: Exception) { false }
            result.success(made)
        }
        "download" -> { // API 29 gate
            val url = call.argument("url") as String?
            val name = call.argument("name") as String?
            val headers = call.argument("headers") as Map<String, String>?
            val audio = call.argument("audio") as Boolean? ?: false
            // A missing url or name, or an API below 29, replies false without queuing anything.
            val ok = if (url == null || name == null || Build.VERSION.SDK_INT < 29) false
            else {
                try {
                    val request = DownloadManager.Request(Uri.parse(url))
                        .setTitle(name)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(
                            if (audio) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES,
                            "PlayDroh/$name"
                        )
                    // Each header is added to the request before it is queued.
                    headers?.forEach { (k, v) -> request.addRequestHeader(k, v) }
                    val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    dm.enqueue(request)
                    // true means the download was queued, not that it finished. Any exception
                    // while building or queuing the request gives false.
                    true
                } catch (_: Exception) { false }
            }
            result.success(ok)
        }

        "deleteSongs" -> {
            // Differs from deleteForever only in the flag passed to pickMedia; both factory
            // kinds build a delete request.
            activity.pickMedia(ids, result, true, MediaRequestFactory(1, activity))
        }

        "pickFile" -> { if (activity.pendingCallback != null) result.error("busy",
            "Another pick is in progress", null) else {
            // Only one pick can be open at a time. The stored callback blocks later picks with
            // "busy" until it is cleared.
            activity.pendingCallback = result
            try {
                activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
            }, activity.pickRequestCode)
            } catch (_: Exception) {
                // If the picker cannot start, the slot is cleared so later picks are not blocked,
                // and the reply is null.
                activity.pendingCallback = null
                result.success(null)
            } } }

        "scanFile" -> { // fire and forget
            (call.argument("path") as String?)?.let {
                // The scan runs with no MIME type and no callback. The reply is sent at once, even
                // when no path was given.
                MediaScannerConnection.scanFile(activity, arrayOf(it), null, null)  }
            result.success(null)
        }

        "writeSong" -> {
            val source = call.argument("source") as String? ?: ""
            activity.ioExecutor.execute(GalleryExportTask(activity, ids, source, result))
        }

        "requestSongWrite" -> {
            // Kind 2 of MediaRequestFactory builds a write request rather than a delete request.
            activity.pickMedia(ids, result, true, MediaRequestFactory(2, activity))
        }
        "deleteForever" -> {
            // Permanent delete
            activity.pickMedia(ids, result, false, MediaRequestFactory(0, activity))
        }
        else -> result.notImplemented()
        }
    }
    else -> { when (call.method) { "release" -> { activity.cleanupExecutor.execute(ReleaseRetrieverTask(2, activity)); result.success(null) }
        "frameAt" -> {
            val path = call.argument("path") as String? ?: ""
            val positionMs = (call.argument("positionMs") as Number?)?.toLong() ?: 0L
            // Defaults: an empty path, position 0 ms and a width of 320.
            val width = call.argument("width") as Int? ?: 320
            activity.cleanupExecutor.execute(ThumbnailTask(activity,path, positionMs, width, result)) }

        "audioSpectrum" -> {
            val path = call.argument("path") as String? ?: ""
            // Each spectrum request takes the next counter value as its token.
            val token = activity.counter.incrementAndGet()
            activity.spectrumExecutor.execute(SpectrumTask(activity, path, token, result, 1))
        }

        "albumArt" -> {
            val id = call.argument("id") as String? ?: ""
            val size = (call.argument("size") as Int?) ?: 200
            // The same task type runs with mode 0, the size in the token slot and the cleanup
            // executor instead of the spectrum executor.
            activity.cleanupExecutor.execute(SpectrumTask(activity, id, size, result,0)) }

        else -> result.notImplemented()
    } } } }
}
