/*
 * Stores offline videos and their subtitle tracks in a SQLite database, through an
 * OfflineContentApi that is created on first use. Reads go through query, which turns the first
 * column of each row back into a model with the shared Gson. Writes replace any row that has the
 * same key. Each save or delete of a video pushes that video's id onto a subject, and
 * getAsFlowable re-reads the row on each matching id. The writing methods are synchronized on the
 * helper, so update's read, change and save run as one step with respect to other writers.
 */
package tv.vhx.api.client

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

object VimeoOTTApiClient {

    enum class FetchPriorityStrategy { REMOTE }

    /**
     * The site API client also decodes with this instance, so stored JSON and API responses share
     * one date format, which has an offset zone.
     */
    val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create()

    /**
     * Built from VHXApplication.context on first access, so the application must have been created
     * by then.
     */
    val offlineContentApi: OfflineContentApi by lazy { OfflineContentApi(VHXApplication.context) }

    /**
     * The offline videos and their text tracks, kept in SQLite. Each row holds the model as JSON beside
     * the columns that the queries use.
     */
    class OfflineContentApi(context: Context) : SQLiteOpenHelper(context, "offline_content.db", null, 1) {

        /**
         * Carries the id of each video saved or deleted; toSerialized lets writers on several
         * threads emit without overlapping.
         */
        private val changes = PublishSubject.create<Long>().toSerialized()

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE videos (id INTEGER PRIMARY KEY, status INTEGER NOT NULL, download_order INTEGER NOT NULL, json TEXT NOT NULL)")
            db.execSQL("CREATE TABLE text_tracks (remote_url TEXT PRIMARY KEY, video_id INTEGER NOT NULL, download_status INTEGER NOT NULL, json TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        /**
         * Binds every argument as its string form and parses column 0 of each row as JSON of the
         * given type, so callers must select json first; use closes the cursor once the list is
         * built.
         */
        private fun <T> query(type: Class<T>, sql: String, vararg args: Any): List<T> =
            readableDatabase.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { cursor ->
                generateSequence { if (cursor.moveToNext()) gson.fromJson(cursor.getString(0), type) else null }.toList()
            }

        /**
         * The where text is pasted in as is, so values must go through the ? arguments; rows come
         * sorted by download_order, which sets queue order.
         */
        private fun videos(where: String, vararg args: Any) =
            query(OfflineVideo::class.java, "SELECT json FROM videos WHERE $where ORDER BY download_order", *args)

        private fun find(videoId: Long): OfflineVideo? = videos("id = ?", videoId).firstOrNull()

        /**
         * Fails with NoSuchElementException when no video has that status, so firstQueuedDownload
         * signals an empty queue as an error.
         */
        private fun first(status: DownloadStatus): Single<OfflineVideo> = Single.fromCallable {
            videos("status = ?", status.code).firstOrNull() ?: throw NoSuchElementException("No $status download")
        }

        /**
         * Synchronized so that no save between the read and the write is lost; a missing video
         * stays absent and is not created.
         */
        @Synchronized
        private fun update(videoId: Long, change: (OfflineVideo) -> OfflineVideo) {
            find(videoId)?.let { save(change(it)) }
        }

        fun get(videoId: Long): Single<OfflineVideo> =
            Single.fromCallable { find(videoId) ?: throw NoSuchElementException("No offline video $videoId") }

        /** Emits the stored video now and after each change to it; nothing while it is absent. */
        fun getAsFlowable(videoId: Long): Flowable<OfflineVideo> =
            changes.toFlowable(BackpressureStrategy.LATEST)
                .filter { it == videoId }
                .startWith(videoId)
                .concatMapMaybe { Maybe.fromCallable { find(videoId) } }

        fun has(videoId: Long): Single<Boolean> = Single.fromCallable { find(videoId) != null }

        /**
         * CONFLICT_REPLACE makes saving an existing id overwrite its row; observers of that id are
         * then notified.
         */
        @Synchronized
        fun save(offlineVideo: OfflineVideo) {
            val values = ContentValues().apply {
                put("id", offlineVideo.id)
                put("status", offlineVideo.status.code)
                put("download_order", offlineVideo.downloadOrder)
                put("json", gson.toJson(offlineVideo))
            }
            writableDatabase.insertWithOnConflict("videos", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            changes.onNext(offlineVideo.id)
        }

        /**
         * Keyed by remote_url, so saving the same URL again replaces the track; no change event is
         * sent for tracks.
         */
        @Synchronized
        fun save(apiTextTrack: ApiTextTrack) {
            val values = ContentValues().apply {
                put("remote_url", apiTextTrack.remoteUrl)
                put("video_id", apiTextTrack.videoId)
                put("download_status", apiTextTrack.downloadStatus)
                put("json", gson.toJson(apiTextTrack))
            }
            writableDatabase.insertWithOnConflict("text_tracks", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        /**
         * Removes the video and its text tracks, then notifies; getAsFlowable then finds nothing
         * and emits nothing until the video is saved again.
         */
        @Synchronized
        fun delete(videoId: Long) {
            writableDatabase.delete("videos", "id = ?", arrayOf(videoId.toString()))
            writableDatabase.delete("text_tracks", "video_id = ?", arrayOf(videoId.toString()))
            changes.onNext(videoId)
        }

        /**
         * The ids are collected before clearing so that each one can still be notified afterwards.
         */
        @Synchronized
        fun deleteAll() {
            // The condition 1 matches every row.
            val ids = videos("1").map { it.id }
            writableDatabase.delete("videos", null, null)
            writableDatabase.delete("text_tracks", null, null)
            ids.forEach { changes.onNext(it) }
        }

        fun getAllVideos(): Single<List<OfflineVideo>> = Single.fromCallable { videos("1") }

        fun completedDownloads(): Single<List<OfflineVideo>> =
            Single.fromCallable { videos("status = ?", DownloadStatus.COMPLETED.code) }

        fun notCompletedDownloads(): Single<List<OfflineVideo>> =
            Single.fromCallable { videos("status != ?", DownloadStatus.COMPLETED.code) }

        fun firstQueuedDownload(): Single<OfflineVideo> = first(DownloadStatus.QUEUED)

        fun firstWaitingConnectionDownload(): Single<OfflineVideo> = first(DownloadStatus.WAITING_CONNECTION)

        /** The downloads that DownloadToGo is working on. */
        fun countRunningDownloads(): Int = DatabaseUtils.queryNumEntries(readableDatabase, "videos", "status IN (?, ?)",
            arrayOf(DownloadStatus.STARTING.code.toString(), DownloadStatus.IN_PROGRESS.code.toString())).toInt()

        /**
         * One more than the largest order, or 1 for an empty table; for example, orders 3 and 7
         * give 8.
         */
        fun blockingGetNextDownloadOrder(): Int =
            DatabaseUtils.longForQuery(readableDatabase, "SELECT IFNULL(MAX(download_order), 0) + 1 FROM videos", null).toInt()

        /**
         * An unknown code becomes NONE through DownloadStatus.from.
         */
        fun updateDownloadStatus(videoId: Long, status: Int) =
            update(videoId) { it.copy(status = DownloadStatus.from(status)) }

        fun updateDownload(videoId: Long, status: Int, currentBytes: Long, totalBytes: Long) = update(videoId) {
            it.copy(status = DownloadStatus.from(status), currentBytes = currentBytes, totalBytes = totalBytes)
        }

        fun updateDownloadPath(videoId: Long, newPath: String?) = update(videoId) { it.copy(path = newPath) }

        fun updateLicense(videoId: Long, licenseUrl: String) = update(videoId) { it.copy(licenseUrl = licenseUrl) }

        /**
         * 0 is the queued value of ApiTextTrack.downloadStatus.
         */
        fun getQueuedApiTextTracks(): Single<List<ApiTextTrack>> = Single.fromCallable {
            query(ApiTextTrack::class.java, "SELECT json FROM text_tracks WHERE download_status = ?", 0)
        }
    }
}
