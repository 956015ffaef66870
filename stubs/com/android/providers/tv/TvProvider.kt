// Stand-in for Android TV's system TV provider (authority android.media.tv), which Robolectric
// lacks: the channels, preview-program and watch-next-program tables over SQLite, rows addressed by
// _id, and each channel's logo stored as a file.
package com.android.providers.tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class TvProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        TABLES.forEach { (table, columns) ->
            db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${columns.joinToString()})")
        }
        return true
    }

    /** The table of [uri]'s first path segment, and the row id that follows it, if any. */
    private fun target(uri: Uri): Pair<String, Long?> {
        val table = PATHS[uri.pathSegments.firstOrNull()] ?: throw IllegalArgumentException("Unknown URI $uri")
        return table to uri.pathSegments.getOrNull(1)?.toLong()
    }

    /** A row uri selects its row by _id; a table uri keeps the caller's selection. */
    private fun where(id: Long?, selection: String?, args: Array<out String>?): Pair<String?, Array<out String>?> =
        if (id == null) selection to args else "_id = ?" to arrayOf(id.toString())

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (table, id) = target(uri)
        val (clause, args) = where(id, selection, selectionArgs)
        return db.query(table, projection, clause, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, _) = target(uri)
        // Rows get no package_name, and any caller can read and change every row. The platform TV
        // provider stamps the calling package on each row and limits access to it.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values ?: ContentValues()))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, id) = target(uri)
        val (clause, args) = where(id, selection, selectionArgs)
        return db.update(table, values, clause, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, id) = target(uri)
        val (clause, args) = where(id, selection, selectionArgs)
        return db.delete(table, clause, args)
    }

    /**
     * This always gives null, whereas the platform provider gives a channel or program MIME type
     * for its uris.
     */
    override fun getType(uri: Uri): String? = null

    /** Opens channel/<id>/logo, the only file this provider serves. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        if (segments.size != 3 || segments[0] != "channel" || segments[2] != "logo") throw FileNotFoundException(uri.toString())
        val file = File(context!!.filesDir, "tv_channel_logo_${segments[1].toLong()}.png")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private companion object {
        val PATHS = mapOf("channel" to "channels", "preview_program" to "preview_programs", "watch_next_program" to "watch_next_programs")
        val PROGRAM_COLUMNS = listOf(
            "type INTEGER", "title TEXT", "description TEXT", "poster_art_uri TEXT", "intent_uri TEXT",
            "internal_provider_id TEXT", "internal_provider_data BLOB", "browsable INTEGER NOT NULL DEFAULT 1",
            "duration_millis INTEGER", "last_playback_position_millis INTEGER",
        )
        val TABLES = mapOf(
            "channels" to listOf(
                "type TEXT", "display_name TEXT", "app_link_intent_uri TEXT", "internal_provider_id TEXT",
                "browsable INTEGER NOT NULL DEFAULT 0",
            ),
            "preview_programs" to PROGRAM_COLUMNS + "channel_id INTEGER",
            "watch_next_programs" to PROGRAM_COLUMNS + listOf("watch_next_type INTEGER", "last_engagement_time_utc_millis INTEGER"),
        )
    }
}
