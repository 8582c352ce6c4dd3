/*
 * Drives MainActivity under Robolectric from a line-based script: run splits each line into words
 * and dispatches to helpers that insert media rows, register extractor tracks, frames and
 * decoders, place widgets, deliver intents and send channel calls. Channel calls go through the
 * activity's messenger with a Reply that records the answer, and call and answer pump the main
 * looper and the activity's three executors through idleUntil until that reply is done or a new
 * screen appears. Screens opened for a result are kept on a stack that answer pops, and replies
 * still waiting sit in pending until script prints them. launch has to run before anything that
 * reads controller or activity.
 */
package example

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import channel.ResultCallback
import java.io.File
import java.util.concurrent.TimeUnit
import me.veltelor.video_player_app.MainActivity
import me.veltelor.video_player_app.MusicWidgetLargeProvider
import me.veltelor.video_player_app.MusicWidgetProvider
import me.veltelor.video_player_app.R
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import provider.MediaStoreProvider

/**
 * Plays the Flutter UI's part and the device user's part around MainActivity: it sends on the
 * channels through the engine's messenger, feeds the device's stand-ins and answers system screens.
 */
class Host(private val print: (String) -> Unit = ::println) {
    val app = RuntimeEnvironment.getApplication()
    /**
     * lateinit and set only by launch, so reading controller or activity before launch throws.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * A stack of open screens. Each entry holds a request code, which is null for the
     * media-management settings screen, and the reply that was waiting when the screen opened, or
     * null. answer pops the last entry, so screens are answered newest first.
     */
    private val screens = ArrayList<Pair<Int?, Reply?>>()
    /** The actions of the screens the app opened, the system's requests among them. */
    val opened = ArrayList<String?>()
    /**
     * lastIntentSenderRequest keeps returning the same request object, so the identity comparison
     * against this field stops one request from being pushed twice.
     */
    private var lastSender: Any? = null

    /**
     * Registered under the "media" authority, so the resolver's MediaStore uris used by media and
     * rows reach this provider.
     */
    val provider: MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")

    init {
        // Starts the media-management op at MODE_DEFAULT. Only an ok answer to the settings screen
        // raises it to MODE_ALLOWED.
        manageMedia(AppOpsManager.MODE_DEFAULT)
    }

    /** The media-management grant that the system settings screen gives or takes. */
    private fun manageMedia(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.permissionToOp(Manifest.permission.MANAGE_MEDIA)!!, app.applicationInfo.uid, app.packageName, mode)

    /** A reply to one call, as the UI would get it. */
    class Reply(val label: String) : ResultCallback {
        // idleUntil polls done. Volatile makes a write from another thread visible to that loop.
        @Volatile var done = false
        var value: Any? = null
        var text = ""

        // Keeps the raw value for callers and its show text for printing.
        override fun success(result: Any?) = finish(result, show(result))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            finish(null, "error($errorCode, $errorMessage)")
        override fun notImplemented() = finish(null, "notImplemented")

        // value and text are written before the volatile done, so a reader that sees done also
        // sees both of them.
        private fun finish(result: Any?, shown: String) {
            value = result
            text = shown
            done = true
        }
    }

    fun launch(intent: Intent? = null) {
        // setup takes the activity through creation, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the main looper and the app's executors until the condition holds (20 s at most). */
    fun idleUntil(condition: () -> Boolean) {
        // Each round idles the main looper and checks the condition. It then waits on each
        // executor for a submitted no-op to run, and idles again because executor work may post
        // back to the main thread. When 20 seconds pass, it returns without an error, so callers
        // check reply.done themselves.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            for (executor in listOf(activity.ioExecutor, activity.cleanupExecutor, activity.spectrumExecutor)) {
                // Submitting to a shut-down executor is rejected, so a shut-down executor is
                // awaited until it terminates.
                if (executor.isShutdown) executor.awaitTermination(20, TimeUnit.SECONDS)
                else executor.submit {}.get(20, TimeUnit.SECONDS)
            }
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Pauses briefly before the next round.
            Thread.sleep(5)
        }
    }

    /** Sends a method call; unless told not to, waits for its reply or for a screen that it opens. */
    fun call(channel: String, method: String, arguments: Any? = null, wait: Boolean = true): Reply {
        val reply = Reply("$channel $method")
        // Taking the count first lets the wait end when the call opens a screen, such as a picker
        // or the settings screen, instead of replying. answer then resumes it.
        val before = screens.size
        activity.messenger.invokeMethod(channel, method, arguments, reply)
        // With wait false (the script's post), this returns at once. The reply is reported later
        // through pending.
        if (wait) idleUntil { noticeScreens(reply) > before || reply.done }
        return reply
    }

    /** Sends a message on a message channel and waits for its reply. */
    fun send(channel: String, message: Any?): Any? {
        // "(no reply)" is returned when the callback does not run while the main looper is idled.
        var answer: Any? = "(no reply)"
        activity.messenger.send(channel, message) { answer = it }
        // Only the main looper is idled, so only a reply that arrives on the main thread is
        // caught.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    /**
     * Each event is appended to events when a list is given, and is always printed.
     */
    fun listen(channel: String, events: MutableList<Any?>? = null) =
        activity.messenger.listen(channel, null) { event ->
            events?.add(event)
            print("  event $channel: ${show(event)}")
        }

    /** Screens for a result that the app opened since the last look, the media settings screen too. */
    private fun noticeScreens(reply: Reply?): Int {
        val shadow = shadowOf(activity)
        shadow.nextStartedActivityForResult?.let {
            // A permission request is printed but not stacked, so answer never pops it.
            if (it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                print("  permission asked: ${it.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()}")
            } else {
                screens += Pair(it.requestCode, reply)
            }
        }
        // A new intent-sender request is stacked with its request code, like a screen started for
        // a result.
        shadow.lastIntentSenderRequest?.takeIf { it !== lastSender }?.let {
            lastSender = it
            screens += Pair(it.requestCode, reply)
        }
        // Drains every plainly started activity and records its action in opened. Only the
        // media-management settings screen also gets a stack entry, with a null request code.
        while (true) {
            val started = shadow.nextStartedActivity ?: break
            opened += started.action
            print("  opened: ${started.action}")
            if (started.action == "android.settings.REQUEST_MANAGE_MEDIA") screens += Pair(null, reply)
        }
        // Returns the stack size, so callers can compare it with their earlier count.
        return screens.size
    }

    /** The user's answer to the last screen: ok, with a uri when it picks one, or cancel. */
    fun answer(ok: Boolean, uri: String? = null): String {
        // Picks up screens opened since the last look, so the newest one is the one popped.
        noticeScreens(null)
        val (requestCode, reply) = screens.removeLastOrNull() ?: return "no screen is open"
        // A null request code is the settings screen. ok grants MODE_ALLOWED. No activity result
        // is delivered and the waiting reply is not resumed here.
        if (requestCode == null) {
            if (ok) manageMedia(AppOpsManager.MODE_ALLOWED)
            return if (ok) "media management granted" else "media management refused"
        }
        // The picked uri becomes the result's data. Without a uri, the data is null.
        val data = uri?.let { Intent().setData(Uri.parse(it)) }
        shadowOf(activity).callOnActivityResult(requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        // A screen that opened outside any call has no reply to wait for.
        if (reply == null) return "answered"
        val before = screens.size
        // Waits as call does. If the answer leads to yet another screen, the result reads "still
        // waiting" and that screen needs its own answer.
        idleUntil { noticeScreens(reply) > before || reply.done }
        // answer reports the reply itself, so removing it from pending keeps script from printing
        // it a second time.
        if (reply.done) pending.remove(reply)
        return if (reply.done) "${reply.label} -> ${reply.text}" else "${reply.label} is still waiting"
    }

    /**
     * Any kind other than "audio" maps to the video collection.
     */
    private fun collection(kind: String) =
        if (kind == "audio") MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /** A media row of kind "video" or "audio" with the given columns, holding the file's bytes. */
    fun media(kind: String, columns: Map<String, Any?>, file: ByteArray?): Uri {
        // Each column is stored by its type. Booleans become 1 or 0, and everything else, doubles
        // included, is stored as text: 2.5 is stored as "2.5".
        val values = ContentValues()
        columns.forEach { (key, value) ->
            when (value) {
                null -> values.putNull(key)
                is Int -> values.put(key, value)
                is Long -> values.put(key, value)
                is Boolean -> values.put(key, if (value) 1 else 0)
                else -> values.put(key, value.toString())
            }
        }
        val uri = app.contentResolver.insert(collection(kind), values)!!
        // "wt" opens the row's file for writing with truncation before the bytes are written.
        if (file != null) app.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(file) }
        return uri
    }

    fun rows(kind: String): List<Map<String, Any?>> {
        // Every column is read back as a string, and MATCH_INCLUDE keeps trashed rows in the
        // result.
        val columns = arrayOf("_id", "_display_name", "relative_path", "_size", "is_pending", "is_trashed")
        val args = android.os.Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE) }
        // generateSequence stops at the first null, which comes when moveToNext finds no further
        // row.
        return app.contentResolver.query(collection(kind), columns, args, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) columns.indices.associate { columns[it] to c.getString(it) } else null }.toList()
        }
    }

    /** A track for the extractor at a path or content uri; durationUs is a long, other numbers ints. */
    fun track(source: String, format: Map<String, Any?>, data: ByteArray) {
        val mediaFormat = MediaFormat()
        format.forEach { (key, value) ->
            when {
                // The duration is set as a long whatever its JSON number type, because
                // DeviceExtractor reads it with getLong. Other numbers are truncated to int:
                // 44100.0 becomes 44100.
                key == MediaFormat.KEY_DURATION -> mediaFormat.setLong(key, (value as Number).toLong())
                value is Number -> mediaFormat.setInteger(key, value.toInt())
                else -> mediaFormat.setString(key, value.toString())
            }
        }
        // Tracks for one source accumulate in the order they are added, and that order gives their
        // track indices.
        DeviceExtractor.addTrack(source, mediaFormat, data)
    }

    /** The device's decoder for a mime that passes its input through, as a raw PCM decoder does. */
    fun decoder(mime: String, codec: ShadowMediaCodec.CodecConfig.Codec = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }) =
        ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, codec))

    fun widget(large: Boolean): Int = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
        if (large) MusicWidgetLargeProvider::class.java else MusicWidgetProvider::class.java,
        if (large) R.layout.music_widget_large else R.layout.music_widget
    )

    /** What a placed widget shows: title, artist, "play" or "pause" by the state image, art size. */
    fun widgetShows(id: Int): Map<String, Any?> {
        // getViewFor gives the view built from the widget's latest RemoteViews.
        val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        // createdFromResId tells which drawable resource the play button was given.
        val play = shadowOf(view.findViewById<ImageView>(R.id.widget_play)!!.drawable).createdFromResId
        val art = view.findViewById<ImageView>(R.id.widget_art)!!.drawable
        // art is "placeholder" when the drawable came from the placeholder resource. Otherwise it
        // is read as a BitmapDrawable and shown as width x height, for example "120x120".
        return mapOf(
            "title" to view.findViewById<TextView>(R.id.widget_title)!!.text.toString(),
            "artist" to view.findViewById<TextView>(R.id.widget_artist)!!.text.toString(),
            "state" to if (play == R.drawable.ic_pause) "pause" else "play",
            "art" to if (shadowOf(art).createdFromResId == R.drawable.art_placeholder) "placeholder"
            else (art as BitmapDrawable).bitmap.let { "${it.width}x${it.height}" },
        )
    }

    /**
     * A null kind gives no intent, so launch starts the activity without one.
     */
    fun intent(json: JSONObject?, kind: String?): Intent? {
        kind ?: return null
        // "send" builds a plain-text ACTION_SEND. Any other kind builds ACTION_VIEW, which
        // requires json with a "uri" and takes an optional "type".
        val intent = if (kind == "send") {
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, json?.optString("text"))
                .putExtra(Intent.EXTRA_SUBJECT, json?.optString("subject", null))
        } else {
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(json!!.getString("uri")), json.optString("type", null))
        }
        // "history": true marks the intent as launched from history.
        if (json?.optBoolean("history") == true) intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        return intent
    }

    /** Runs one script line and gives its result. */
    fun run(line: String): String {
        // The limit of 4 keeps the rest of the line, spaces included, in the fourth word.
        // rest(from) splits again so that the piece at index from is the remainder: rest(2) of
        // `launch view {"uri": "x"}` is the whole JSON.
        val words = line.trim().split(Regex("\\s+"), limit = 4)
        fun rest(from: Int) = line.trim().split(Regex("\\s+"), limit = from + 1).getOrNull(from)
        // Reads the remainder as any JSON value, whether object, array, string or number, then
        // converts it with parse.
        fun json(from: Int) = rest(from)?.let { parse(JSONTokener(it).nextValue()) }
        return when (words[0]) {
            "launch" -> {
                launch(intent(rest(2)?.let { JSONObject(it) }, words.getOrNull(1)))
                "launched"
            }
            "media" -> {
                val (columns, file) = withFile(rest(2)!!)
                media(words[1], columns, file).toString()
            }
            "rows" -> show(rows(words[1]))
            "frame" -> {
                // The words are source, time in microseconds and "@image", and the image file is
                // decoded with BitmapFactory.
                ShadowMediaMetadataRetriever.addFrame(words[1], words[2].toLong(), BitmapFactory.decodeFile(words[3].removePrefix("@")))
                "frame at ${words[2]} us for ${words[1]}"
            }
            "track" -> {
                val (format, data) = withFile(rest(2)!!)
                track(words[1], format, data!!)
                "track for ${words[1]}"
            }
            "decoder" -> {
                decoder(words[1])
                "raw decoder for ${words[1]}"
            }
            "widget" -> "widget ${widget(words[1] == "large")}"
            "widgets" -> show(AppWidgetManager.getInstance(app).let { m ->
                listOf(MusicWidgetProvider::class.java, MusicWidgetLargeProvider::class.java).flatMap {
                    m.getAppWidgetIds(android.content.ComponentName(app, it)).toList()
                }.associate { it.toString() to widgetShows(it) }
            })
            "call", "post" -> {
                // post does not wait. An unfinished reply joins pending and prints "(waiting)".
                val reply = call(words[1], words[2], json(3), wait = words[0] == "call")
                if (reply.done) reply.text else {
                    pending += reply
                    "(waiting)"
                }
            }
            "send" -> show(send(words[1], json(2)))
            "listen" -> {
                listen(words[1])
                "listening"
            }
            "cancel" -> {
                // Listening with a null handler takes away the channel's handler.
                activity.messenger.listen(words[1], null, null)
                "not listening"
            }
            "intent" -> {
                controller.newIntent(intent(rest(2)?.let { JSONObject(it) }, words[1]))
                "delivered"
            }
            "leave" -> {
                // Reports whether leaving put the activity into picture-in-picture.
                controller.userLeaving()
                "in picture-in-picture: ${activity.isInPictureInPictureMode}"
            }
            "pip" -> {
                // Calls the activity's mode-change callback directly with the mode taken from the
                // line.
                activity.onPictureInPictureModeChanged(words[1].toBoolean(), Configuration())
                "mode changed"
            }
            "pipRatio" -> "${Shadow.extract<DevicePip>(activity).aspectRatio}"
            "keepScreenOn" -> "${shadowOf(activity.window).getFlag(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)}"
            "answer" -> answer(words[1] == "ok", words.getOrNull(2))
            "destroy" -> {
                // Waits until every pending reply is done and the activity has dropped its
                // retriever.
                controller.pause().stop().destroy()
                idleUntil { pending.all { it.done } && activity.retriever == null }
                "destroyed; retriever released: ${activity.retriever == null}"
            }
            else -> "unknown line"
        }
    }

    private val pending = ArrayList<Reply>()

    /** A line's JSON object and the bytes of the "@file" that may end it. */
    @Suppress("UNCHECKED_CAST")
    private fun withFile(text: String): Pair<Map<String, Any?>, ByteArray?> {
        // Matches a final whitespace-led "@path". For `{"mime": "audio/raw"} @/tmp/a.pcm`, the
        // JSON is the text before the space and the bytes come from /tmp/a.pcm. The remaining text
        // must be a JSON object, or JSONObject throws.
        val file = Regex("\\s@(\\S+)$").find(text)
        val json = JSONObject(if (file == null) text else text.substring(0, file.range.first))
        return Pair(parse(json) as Map<String, Any?>, file?.let { File(it.groupValues[1]).readBytes() })
    }

    /** Runs a script, printing each line, its result, and replies and events as they come. */
    fun script(lines: List<String>) {
        for (line in lines) {
            // Blank lines and lines starting with # are skipped without printing anything.
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            print("> $line")
            print("  ${run(line)}")
            // After each line, replies completed meanwhile, including those from earlier posts,
            // are printed once and then dropped.
            pending.filter { it.done }.forEach { print("  reply to ${it.label}: ${it.text}") }
            pending.removeAll { it.done }
        }
    }

    companion object {
        /** JSON to the channel's values: objects become maps, arrays lists, and "@path" that file's bytes. */
        fun parse(value: Any?): Any? = when (value) {
            // Any string starting with "@" is read as a file, so a literal string that begins with
            // "@" cannot be sent.
            JSONObject.NULL, null -> null
            is JSONObject -> value.keys().asSequence().associateWith { parse(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { parse(value.get(it)) }
            is String -> if (value.startsWith("@")) File(value.substring(1)).readBytes() else value
            else -> value
        }

        /** A value as the UI would see it: JSON, byte arrays as their length and first bytes in hex. */
        fun show(value: Any?): String = when (value) {
            // Strings are quoted as JSON, with "\/" turned back into "/". Byte arrays show their
            // size and up to eight bytes: a two-byte array holding 1 and -1 shows as "bytes(2: 01
            // ff)". Map keys are shown as quoted strings.
            null -> "null"
            is String -> JSONObject.quote(value).replace("\\/", "/")
            is ByteArray -> "bytes(${value.size}: ${value.take(8).joinToString(" ") { "%02x".format(it) }})"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${show(it.key.toString())}: ${show(it.value)}" }
            is Iterable<*> -> value.joinToString(", ", "[", "]") { show(it) }
            else -> value.toString()
        }
    }
}
