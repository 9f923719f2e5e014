// Stand-in for the DownloadToGo library: the SQLite store of items and their files.
package com.kaltura.dtg

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

internal class DtgDatabase(context: Context, file: File) :
    SQLiteOpenHelper(context, file.also { it.parentFile!!.mkdirs() }.absolutePath, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE Items (ItemID TEXT PRIMARY KEY, State TEXT, ContentURL TEXT, " +
                "EstimatedSize INTEGER, DownloadedSize INTEGER)"
        )
        db.execSQL("CREATE TABLE Files (ItemID TEXT, FileURL TEXT, TargetFile TEXT, FileComplete INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun loadItems(manager: ContentManager): List<DownloadItem> =
        readableDatabase.query(
            "Items", arrayOf("ItemID", "State", "ContentURL", "EstimatedSize", "DownloadedSize"),
            null, null, null, null, "rowid",
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                DownloadItem(manager, c.getString(0), c.getString(2)).apply {
                    state = runCatching { DownloadState.valueOf(c.getString(1)) }.getOrDefault(DownloadState.NEW)
                    estimatedSizeBytes = c.getLong(3)
                    downloadedSizeBytes = c.getLong(4)
                }
            }.toList()
        }

    fun saveItem(item: DownloadItem) = ifPresent(item) {
        val values = ContentValues().apply {
            put("ItemID", item.itemId)
            put("State", item.state.name)
            put("ContentURL", item.contentURL)
            put("EstimatedSize", item.estimatedSizeBytes)
            put("DownloadedSize", item.downloadedSizeBytes)
        }
        val db = writableDatabase
        if (db.update("Items", values, "ItemID = ?", arrayOf(item.itemId)) == 0) db.insert("Items", null, values)
    }

    fun putFile(item: DownloadItem, fileUrl: String?, targetFile: String) = ifPresent(item) {
        writableDatabase.delete("Files", "ItemID = ?", arrayOf(item.itemId))
        val values = ContentValues().apply {
            put("ItemID", item.itemId)
            put("FileURL", fileUrl)
            put("TargetFile", targetFile)
            put("FileComplete", 0)
        }
        writableDatabase.insert("Files", null, values)
    }

    fun setFileComplete(item: DownloadItem) = ifPresent(item) {
        val values = ContentValues().apply { put("FileComplete", 1) }
        writableDatabase.update("Files", values, "ItemID = ?", arrayOf(item.itemId))
    }

    fun deleteItem(itemId: String) {
        writableDatabase.delete("Files", "ItemID = ?", arrayOf(itemId))
        writableDatabase.delete("Items", "ItemID = ?", arrayOf(itemId))
    }

    private inline fun ifPresent(item: DownloadItem, write: () -> Unit) {
        synchronized(item) { if (!item.removed) write() }
    }
}
