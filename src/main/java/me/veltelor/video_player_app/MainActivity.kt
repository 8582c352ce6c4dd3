/*
 * Hosts the player screen and links it to the app's message channels: onCreate registers a handler
 * for each method channel, two event stream holders and the wakelock API. Share and view intents
 * are parsed into small maps, which go straight to the intent event sink or wait in
 * pendingIntentData. Media picking and moving are single in-flight requests held in pendingRequest
 * and pendingMove and settled in onActivityResult, while picture-in-picture changes are reported
 * through pipEventSink. Background work runs on single-thread executors, and onDestroy answers the
 * waiting callbacks before shutting those executors down.
 */
package me.veltelor.video_player_app

import activity.BaseActivity
import host.AppCompanion
import channel.EventSink
import channel.ResultCallback
import app.media.ListenerHolder
import app.media.MediaChannelHandler
import app.media.ScanRequest
import wakelock.Wakelock
import wakelock.WakelockApiSetup
import tasks.BackgroundTask
import tasks.TaskRunnable

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.content.ContentUris
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : BaseActivity() {
    companion object : AppCompanion {
        @Suppress("MemberVisibilityCanBePrivate")
        var pluginRegistry: AppCompanion? = null

        fun getVideoUri(id: String): Uri =
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toLong())
    }

    /**
     * Holds a parsed intent when no intent event sink is set; a later undelivered intent
     * overwrites it.
     */
    var pendingIntentData: Map<String, String?>? = null
    @JvmField var intentEventSink: EventSink? = null
    var pendingCallback: ResultCallback? = null
    val pickRequestCode = 51002
    /**
     * Holds the callback and the ids offered for selection; while it is non-null, pickMedia
     * answers "busy".
     */
    var pendingRequest: Pair<ResultCallback, List<String>>? = null
    var autoEnterPip: Boolean = false
    @JvmField var pipEventSink: EventSink? = null
    val intentSenderRequestCode = 51003
    var pipAspectWidth: Int = 16
    var pipAspectHeight: Int = 9
    val writeRequestCode = 51001
    /**
     * Holds the move in progress; moveMedia refuses new moves until cancelMove clears it.
     */
    var pendingMove: ScanRequest? = null
    val scanExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // forEachIndexed passes each channel's list position as its kind, so intentChannel gets 0
        // and framesChannel gets 4; reordering the list changes those kinds.
        listOf(intentChannel, pipChannel, deviceChannel, filesChannel, framesChannel).forEachIndexed { kind, name ->
            messenger.setMethodCallHandler(name, MediaChannelHandler(kind, this))
        }
        messenger.setStreamHandler(intentEventsChannel, ListenerHolder(0, this))
        messenger.setStreamHandler(pipEventsChannel, ListenerHolder(1, this))
        WakelockApiSetup.setUp(messenger, Wakelock(this))
        // Parses the launch intent now; since no sink is attached yet, the result is stored.
        pendingIntentData = parseShareIntent(intent)
    }

    override fun onDestroy() {
        // The release runs on cleanupExecutor, after earlier tasks on that thread, and then both
        // references are dropped.
        cleanupExecutor.execute {
            try {
                retriever?.release()
            } catch (e: Exception) {
                // release failures are ignored during shutdown
            }
            retriever = null
            mediaPath = null
        }
        // Every waiting caller gets a final answer: null for a pick, and an empty list for a
        // pending selection.
        pendingCallback?.success(null)
        pendingCallback = null
        pendingRequest?.first?.success(emptyList<String>())
        pendingRequest = null
        // Moves already queued by completeMove are marked cancelled and skipped; any other move
        // gets its results so far from cancelMove.
        pendingMove?.let { if (!it.cancelled) cancelMove() }
        // Queued tasks, the retriever release among them, still run before the threads end.
        listOf(ioExecutor, spectrumExecutor, cleanupExecutor).forEach { it.shutdown() }
        super.onDestroy()
    }

    fun enterPip(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val builder = PictureInPictureParams.Builder()
            val w = maxOf(1, pipAspectWidth)
            val h = maxOf(1, pipAspectHeight)
            val ratio = w.toFloat() / h.toFloat()
            // Keeps the ratio within 2.39:1 in either direction, the range picture-in-picture
            // accepts: 21x9 gives 2.33 and stays 21:9, while 32x9 gives 3.56 and becomes 239:100.
            val aspectRatio = when {
                ratio > 2.39f -> android.util.Rational(239, 100)
                ratio < 1f / 2.39f -> android.util.Rational(100, 239)
                else -> android.util.Rational(w, h)
            }
            builder.setAspectRatio(aspectRatio)
            enterPictureInPictureMode(builder.build())
        } catch (e: Exception) {
            // Any exception while building the params or entering the mode is reported as false.
            false
        }
    }

    fun pickMedia(
        currentIds: List<String>,
        callback: ResultCallback,
        isAudio: Boolean,
        createPendingIntent: (List<Uri>) -> PendingIntent
    ) {
        // The checks run in order: version, then a pick already pending, then an empty id list,
        // which returns an empty list without showing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            callback.error("unsupported", "Requires Android 11+", null)
            return
        }
        if (pendingRequest != null) {
            callback.error("busy", "Another request is in progress", null)
            return
        }
        if (currentIds.isEmpty()) {
            callback.success(emptyList<String>())
            return
        }
        try {
            // A non-numeric id throws here, and the catch turns that into an empty result.
            val uris = currentIds.map { id ->
                if (isAudio) {
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toLong())
                } else {
                    getVideoUri(id)
                }
            }
            val pi = createPendingIntent(uris)
            // Stored before launching so that onActivityResult can find it; RESULT_OK returns
            // these same ids, and any other result returns an empty list.
            pendingRequest = Pair(callback, currentIds)
            startIntentSenderForResult(pi.intentSender, intentSenderRequestCode, null, 0, 0, 0)
        } catch (e: Exception) {
            // Cleared so that later picks are not refused as busy.
            pendingRequest = null
            callback.success(emptyList<String>())
        }
    }

    @JvmField var retriever: MediaMetadataRetriever? = null
    @JvmField var mediaPath: String? = null
    /**
     * Each executor has a single thread, so its tasks run one at a time in the order they were
     * submitted.
     */
    val ioExecutor = Executors.newSingleThreadExecutor()
    val spectrumExecutor = Executors.newSingleThreadExecutor()
    val cleanupExecutor = Executors.newSingleThreadExecutor()
    @JvmField val counter = AtomicInteger()

    val pipChannel = "playdroh/pip"
    val pipEventsChannel = "playdroh/pip_events"
    val deviceChannel = "playdroh/device"
    val filesChannel = "playdroh/files"
    val framesChannel = "playdroh/frames"

    val intentChannel = "playdroh/intent"

    val intentEventsChannel = "playdroh/intent_events"

    val moveRequestCode = 51004

    /**
     * Parses an intent from ACTION_SEND or ACTION_VIEW into a normalized map.
     *
     * Extracts sharing text/media URIs along with metadata like title and MIME type.
     * Skips intents that have FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY set.
     */
    fun parseShareIntent(intent: Intent?): Map<String, String?>? {
        if (intent == null) return null
        // A relaunch from recents redelivers the old intent with this flag set, so skipping it
        // keeps the same share from being handled twice.
        if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return null
        return when (intent.action) {
            Intent.ACTION_SEND -> {
                // A send without EXTRA_TEXT gives null; the subject, if there is one, becomes the
                // title.
                val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
                mapOf(
                    "text" to text,
                    "title" to intent.getStringExtra(Intent.EXTRA_SUBJECT),
                )
            }
            Intent.ACTION_VIEW -> {
                val uri = intent.data ?: return null
                // The display name is looked up only for content URIs; other schemes, or a failed
                // query, leave the title null.
                val name = if (uri.scheme == "content") {
                    try {
                        val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
                        contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                            if (cursor.moveToFirst()) cursor.getString(0) else null
                        }
                    } catch (e: Exception) {
                        null
                    }
                } else null
                // The intent's own MIME type comes first; without one the resolver is asked, and a
                // failure leaves it null.
                val mime = intent.type ?: try { contentResolver.getType(uri) } catch (e: Exception) {
                    null
                }
                mapOf(
                    "uri" to uri.toString(),
                    "title" to name,
                    "mime" to mime,
                )
            }
            else -> null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val parsed = parseShareIntent(intent) ?: return
        val sink = intentEventSink
        // The map is delivered at once when a sink is listening, and stored otherwise.
        if (sink != null) {
            sink.success(parsed)
        } else {
            pendingIntentData = parsed
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pipEventSink?.success(isInPictureInPictureMode)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (autoEnterPip) {
            enterPip()
        }
    }

    fun completeMove() {
        val req = pendingMove ?: return
        // Marking the request cancelled keeps onDestroy from calling cancelMove on a move that is
        // already queued.
        req.cancelled = true
        ioExecutor.execute(TaskRunnable(28, req, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == pickRequestCode) {
            // A pick counts only when the result is RESULT_OK and carries a data URI; otherwise
            // the caller gets null.
            val uri = if (resultCode == RESULT_OK) data?.data else null
            val callback = pendingCallback
            if (callback != null) {
                pendingCallback = null
                if (uri == null) {
                    callback.success(null)
                    return
                }
                ioExecutor.execute(BackgroundTask(this, uri, callback, 17))
                return
            }
        } else if (requestCode == intentSenderRequestCode) {
            val req = pendingRequest
            if (req != null) {
                pendingRequest = null
                val selected = if (resultCode == RESULT_OK) req.second else emptyList()
                req.first.success(selected)
                return
            }
        } else if (requestCode == writeRequestCode) {
            val req = pendingMove
            // Write results apply only from Android 10. On 11 and later, a refusal cancels the
            // move. On 10, a refusal adds one to progress and the move still goes ahead.
            if (req != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val granted = resultCode == RESULT_OK
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (granted) {
                        completeMove()
                    } else {
                        cancelMove()
                    }
                } else {
                    if (!granted) {
                        req.progress = req.progress + 1
                    }
                    completeMove()
                }
                return
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun moveMedia(paths: List<String>, action: String, callback: ResultCallback, targetDir: String?) {
        // The request is stored first so that completeMove and cancelMove can find it.
        if (pendingMove != null) {
            callback.error("busy", "Another move is in progress", null)
            return
        }
        pendingMove = ScanRequest(paths, action, callback, targetDir)
        // On Android 11 and later the user is asked for write access to the matching video URIs,
        // and the answer arrives under writeRequestCode; older versions go ahead at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val uris = paths.map { getVideoUri(it) }
                val pi = MediaStore.createWriteRequest(contentResolver, uris)
                startIntentSenderForResult(pi.intentSender, writeRequestCode, null, 0, 0, 0)
            } catch (e: Exception) {
                // Any failure, such as a non-numeric path, ends the move and returns the results
                // gathered so far.
                cancelMove()
            }
        } else {
            completeMove()
        }
    }

    fun cancelMove() {
        val req = pendingMove ?: return
        // Cleared before replying, so a new move can start from inside the callback.
        pendingMove = null
        req.callback.success(req.results)
    }
}
