// Stand-in for Android's media provider (MediaStore), which Robolectric lacks: a SQLite-backed
// ContentProvider for authority "media", serving only what the app calls. The volumes "external"
// and "external_primary" are one store; a row's file lies under relative_path/_display_name of the
// external storage root. Write, delete and trash requests answer a PendingIntent that carries the
// request; they are not applied here. The host example and the tests register it.
package provider

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type TEXT, _data TEXT," +
                " _display_name TEXT, relative_path TEXT, mime_type TEXT, _size INTEGER DEFAULT 0," +
                " title TEXT, artist TEXT, album TEXT, album_id INTEGER DEFAULT 0, track INTEGER DEFAULT 0," +
                " date_added INTEGER, duration INTEGER DEFAULT 0, genre TEXT, is_ringtone INTEGER DEFAULT 0," +
                " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_recording INTEGER DEFAULT 0," +
                " is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, date_expires INTEGER DEFAULT 0," +
                " album_art TEXT)"
        )
        return true
    }

    override fun shutdown() = db.close()

    /** "video" or "audio", from content://media/<volume>/<type>/media[/<id>]. */
    private fun mediaType(uri: Uri): String = uri.pathSegments[1]

    /** The rows a uri names, with the caller's selection added. */
    private fun where(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String, Array<String>> {
        val clauses = mutableListOf("media_type = ?")
        val args = mutableListOf(mediaType(uri))
        if (uri.pathSegments.size > 3) {
            clauses += "_id = ?"
            args += uri.lastPathSegment!!
        }
        if (selection != null) clauses += "($selection)"
        return Pair(clauses.joinToString(" AND "), (args + selectionArgs.orEmpty()).toTypedArray())
    }

    private fun fileOf(relativePath: String?, displayName: String?) =
        File(File(Environment.getExternalStorageDirectory(), relativePath.orEmpty()), displayName.orEmpty())

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor = query(uri, projection, Bundle().apply {
        putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
        putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
        putString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
    }, null)

    /** Trashed rows are left out, unless "android:query-arg-match-trashed" asks for them. */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor {
        val args = queryArgs ?: Bundle()
        val trashed = when (args.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_EXCLUDE)) {
            MediaStore.MATCH_ONLY -> "is_trashed = 1"
            MediaStore.MATCH_INCLUDE -> null
            else -> "is_trashed = 0"
        }
        val selection = listOfNotNull(args.getString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION), trashed)
            .joinToString(" AND ") { "($it)" }.ifEmpty { null }
        val (where, whereArgs) = where(
            uri, selection, args.getStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS)
        )
        // A row's size is its file's length now.
        db.query("files", arrayOf("_id", "_data"), where, whereArgs, null, null, null).use { c ->
            while (c.moveToNext()) {
                db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf(File(c.getString(1)).length(), c.getLong(0)))
            }
        }
        return db.query(
            "files", projection, where, whereArgs, null, null,
            args.getString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER)
        )
    }

    override fun getType(uri: Uri): String? = column(uri, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MATCH_EXCLUDE)

    /** A new row gets an empty file under relative_path/_display_name. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val file = fileOf(row.getAsString("relative_path"), row.getAsString("_display_name"))
        file.parentFile?.mkdirs()
        file.createNewFile()
        row.put("media_type", mediaType(uri))
        row.put("_data", file.path)
        row.put("date_added", System.currentTimeMillis() / 1000)
        val id = db.insertOrThrow("files", null, row)
        return ContentUris.withAppendedId(Uri.parse("content://media/external/${mediaType(uri)}/media"), id)
    }

    /** A new relative_path or _display_name moves the row's file with it. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, whereArgs) = where(uri, selection, selectionArgs)
        val columns = arrayOf("_id", "_data", "relative_path", "_display_name")
        var count = 0
        db.query("files", columns, where, whereArgs, null, null, null).use { c ->
            while (c.moveToNext()) {
                val row = ContentValues(values ?: ContentValues())
                val target = fileOf(
                    row.getAsString("relative_path") ?: c.getString(2), row.getAsString("_display_name") ?: c.getString(3)
                )
                if (target.path != c.getString(1)) {
                    target.parentFile?.mkdirs()
                    if (!File(c.getString(1)).renameTo(target)) continue
                    row.put("_data", target.path)
                }
                count += db.update("files", row, "_id = ?", arrayOf(c.getString(0)))
            }
        }
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, whereArgs) = where(uri, selection, selectionArgs)
        db.query("files", arrayOf("_data"), where, whereArgs, null, null, null).use { c ->
            while (c.moveToNext()) File(c.getString(0)).delete()
        }
        return db.delete("files", where, whereArgs)
    }

    /** One column of the row a uri names. */
    private fun column(uri: Uri, column: String, matchTrashed: Int = MediaStore.MATCH_INCLUDE): String? =
        query(uri, arrayOf(column), Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, matchTrashed) }, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /** The file that a column of the row names. */
    private fun fileIn(uri: Uri, column: String) = File(column(uri, column) ?: throw FileNotFoundException(uri.toString()))

    /** Opens the row's file in mode r, w, wt or rw. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileIn(uri, "_data"), ParcelFileDescriptor.parseMode(mode))

    /** The typed open behind ContentResolver.loadThumbnail: the image that the row's album_art names. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?) =
        if (!mimeTypeFilter.startsWith("image/")) super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)
        else AssetFileDescriptor(
            ParcelFileDescriptor.open(fileIn(uri, "album_art"), ParcelFileDescriptor.MODE_READ_ONLY),
            0, AssetFileDescriptor.UNKNOWN_LENGTH
        )

    /** MediaStore's create write / delete / trash requests: a PendingIntent that carries the request. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val request = Intent(method).putExtras(extras ?: Bundle())
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, 0, request, PendingIntent.FLAG_IMMUTABLE))
        }
    }
}
