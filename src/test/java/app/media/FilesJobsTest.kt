/*
 * Exercises the files channel against media rows made by the host: size and audio-info queries,
 * the trash list, batch and move requests confirmed through a system dialog, copies, folders,
 * downloads, file picks and song overwrites. A request that opens a dialog stays pending until
 * host.answer approves or denies it. While one waits, another request sharing its slot gets a busy
 * error.
 */
package app.media

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import example.HostBase
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FilesJobsTest : HostBase() {
    private val files get() = activity.filesChannel
    /**
     * 3000 bytes, so each video row made here has size 3000.
     */
    private val clip = ByteArray(3000) { it.toByte() }

    /**
     * Places the video under Movies/ with the clip as content and returns the new row's id. Extra
     * columns come after the defaults, so an extra pair with the same key replaces the default.
     */
    private fun video(name: String, vararg columns: Pair<String, Any?>) =
        host.media("video", mapOf("_display_name" to name, "relative_path" to "Movies/", *columns), clip).lastPathSegment!!

    @Test
    fun mediaQueriesAnswerTheRowsGiven() {
        host.launch()
        val id = video("a.mp4")
        val trashed = video("b.mp4", "is_trashed" to 1, "date_expires" to 1_900_000_000)
        val song = mapOf(
            "_display_name" to "s.mp3", "relative_path" to "Music/", "mime_type" to "audio/mpeg", "title" to "Song",
            "artist" to "Band", "album" to "LP", "album_id" to 7, "track" to 2, "duration" to 180000, "genre" to "Rock",
        )
        val flagged = host.media("audio", song + ("is_alarm" to 1), null).lastPathSegment!!
        val plain = host.media("audio", song, null).lastPathSegment!!
        // The trashed row is left out, so only the first video's size is listed.
        assertEquals(mapOf(id to 3000L), value(files, "mediaSizes"))
        val info = value(files, "audioInfo") as Map<*, *>
        val path = fileOf(flagged, "audio").path
        // Fixed column order of audioInfo. Index 4 is taken from the reply itself, so it goes
        // unchecked. Index 5 is the alarm flag as text.
        assertEquals(
            listOf("Band", "LP", "7", "2", (info[flagged] as List<*>)[4], "1", path, "Song", "Rock", "180000", "s.mp3", "Music/", "audio/mpeg"),
            info[flagged]
        )
        assertEquals("0", (info[plain] as List<*>)[5])
        // Size and expiry come back as Long values.
        assertEquals(
            listOf(mapOf("id" to trashed, "name" to "b.mp4", "size" to 3000L, "expires" to 1_900_000_000L)),
            value(files, "trashedVideos")
        )
    }

    @Test
    fun batchRequestsReplyTheIdsOnApprovalAndNoneOnDenial() {
        host.launch()
        val ids = mapOf("ids" to listOf(video("a.mp4"), video("b.mp4")))
        // setTrashed opens the trash dialog and waits. deleteSongs shares its slot, so it is
        // refused as busy.
        val trash = call(files, "setTrashed", ids)
        assertEquals("create_trash_request", host.opened.last())
        assertEquals("error(busy, Another request is in progress)", call(files, "deleteSongs", ids).text)
        host.answer(true)
        // Approval replies the ids that were sent.
        assertEquals(ids["ids"], trash.value)
        val requests = listOf("deleteForever" to "create_delete_request", "deleteSongs" to "create_delete_request", "requestSongWrite" to "create_write_request")
        // Each denial replies an empty list, which frees the slot for the next method.
        for ((method, request) in requests) {
            val reply = call(files, method, ids)
            assertEquals(request, host.opened.last())
            host.answer(false)
            assertEquals(emptyList<String>(), reply.value)
        }
    }

    @Test
    fun moveAndRenameMoveTheRowsOnceWriteAccessIsGiven() {
        host.launch()
        val id = video("a.mp4")
        val move = call(files, "moveVideos", mapOf("ids" to listOf(id), "relativePath" to "Movies/Trip/"))
        assertEquals("create_write_request", host.opened.last())
        // renameVideo shares the move slot, so it is refused while the move waits.
        assertEquals("error(busy, Another move is in progress)", call(files, "renameVideo", mapOf("ids" to listOf(id))).text)
        host.answer(true)
        assertEquals(listOf(id), move.value)
        val rename = call(files, "renameVideo", mapOf("ids" to listOf(id), "relativePath" to "Movies/Trip/", "name" to "b.mp4"))
        host.answer(true)
        assertEquals(listOf(id), rename.value)
        // The denied move leaves the row where the rename put it, as checked below.
        val denied = call(files, "moveVideos", mapOf("ids" to listOf(id), "relativePath" to "Movies/"))
        host.answer(false)
        assertEquals(emptyList<String>(), denied.value)
        assertEquals(listOf("b.mp4", "Movies/Trip/"), host.rows("video").single().let { listOf(it["_display_name"], it["relative_path"]) })
        // The file follows the row: the clip is read from its new relative path and name.
        assertArrayEquals(clip, fileOf(id).readBytes())
    }

    @Test
    fun copyVideosMakesPublishedCopiesAndCountsThem() {
        host.launch()
        val id = video("a.mp4")
        // The id 404 has no row, so the count is one.
        assertEquals(1, value(files, "copyVideos", mapOf("ids" to listOf(id, "404"), "relativePath" to "Movies/Copies/")))
        val copy = host.rows("video").single { it["relative_path"] == "Movies/Copies/" }
        // The copy keeps the source's name and is published with is_pending "0".
        assertEquals(listOf("a.mp4", "0"), listOf(copy["_display_name"], copy["is_pending"]))
        assertArrayEquals(clip, fileOf(copy["_id"] as String).readBytes())
        assertEquals(2, host.rows("video").size)
    }

    @Test
    fun createFolderDownloadAndScanFile() {
        host.launch()
        // Creating an existing folder still replies true.
        repeat(2) { assertEquals(true, value(files, "createFolder", mapOf("relativePath" to "Movies/New"))) }
        assertTrue(File(Environment.getExternalStorageDirectory(), "Movies/New").isDirectory)
        assertEquals(true, value(files, "download", mapOf("url" to "https://example.org/a.mp3", "name" to "a.mp3", "audio" to true)))
        // A missing name or an ftp url replies false, so DownloadManager receives only one
        // request.
        assertEquals(false, value(files, "download", mapOf("url" to "https://example.org/a.mp3")))
        assertEquals(false, value(files, "download", mapOf("url" to "ftp://example.org/a.mp3", "name" to "a.mp3")))
        assertEquals(1, shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)
        assertEquals("null", call(files, "scanFile", mapOf("path" to "/sdcard/a.mp4")).text)
    }

    @Test
    fun pickFileRepliesALocalCopyOrNull() {
        host.launch()
        val uri = host.media("video", mapOf("_display_name" to "a.mp4"), clip)
        // pickFile opens OPEN_DOCUMENT and waits. A second pick during the wait is refused as
        // busy.
        val pick = call(files, "pickFile")
        assertEquals("android.intent.action.OPEN_DOCUMENT", host.opened.last())
        assertEquals("error(busy, Another pick is in progress)", call(files, "pickFile").text)
        // Answering with the row's uri replies the path of a local copy of its bytes.
        host.answer(true, uri.toString())
        assertArrayEquals(clip, File(pick.value as String).readBytes())
        val cancelled = call(files, "pickFile")
        // A cancelled pick replies null.
        host.answer(false)
        assertEquals("null", cancelled.text)
    }

    @Test
    fun writeSongOverwritesTheAudioRowThenRescans() {
        host.launch()
        // A 5000-byte row, so the 3000-byte source must replace its content, not just overwrite
        // the start.
        val id = host.media("audio", mapOf("_display_name" to "s.mp3"), ByteArray(5000)).lastPathSegment!!
        val source = File(activity.cacheDir, "new.mp3").apply { writeBytes(clip) }
        assertEquals(true, value(files, "writeSong", mapOf("ids" to listOf(id), "source" to source.path)))
        assertArrayEquals(clip, fileOf(id, "audio").readBytes())
        // An id with no row replies false.
        assertEquals(false, value(files, "writeSong", mapOf("ids" to listOf("x"), "source" to source.path)))
    }
}
