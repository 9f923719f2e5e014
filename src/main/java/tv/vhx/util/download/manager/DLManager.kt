/*
 * Coordinates offline video downloads by pairing DownloadToGo's ContentManager, which fetches the
 * media, with offlineContentApi records that hold each video's DownloadStatus. Commands such as
 * enqueue, pause, stop and reDownload change the stored status and then call
 * prepareNextVideoToDownload. That method starts the next eligible video while fewer than
 * MAX_SIMULTANEOUS_DOWNLOADS are running, and DLManagerProvider feeds DownloadToGo events back
 * into updateDownloadState and handleExceptions. Much of the status work runs on one single-thread
 * scheduler so it applies in order, and subscriptions made here are held in one
 * CompositeDisposable that onTerminate clears. onCreate may run only once, and onResume starts the
 * ContentManager that the contentManager getter waits for.
 */
package tv.vhx.util.download.manager

import android.app.DownloadManager
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import androidx.annotation.StringRes
import com.kaltura.dtg.ContentManager
import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import com.kaltura.dtg.Utils
import com.vimeo.player.core.Stream
import com.vimeo.player.ott.tls.EnableTls12
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.UnknownHostException
import java.util.concurrent.Executors
import javax.net.ssl.SSLException
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.updateLicense
import tv.vhx.extension.debugLog
import tv.vhx.extension.score
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.util.download.ApiTextTrackDownloadCallback
import tv.vhx.util.download.ConnectivityHelper

internal object DLManager {

    /**
     * Standard public directory names used as folder types for getExternalFilesDir;
     * newDownloaderMigration swaps between the same two names when looking for a file that has
     * moved.
     */
    val DOWNLOAD_DIRECTORY: String
        get() = Environment.DIRECTORY_DOWNLOADS
    val TEMP_DOWNLOAD_DIRECTORY: String
        get() = Environment.DIRECTORY_MOVIES
    /**
     * Resolved on every read: getExternalFilesDir can return null when external storage is
     * unavailable, and mkdirs creates the folder when it is absent.
     */
    val downloadDir: File?
        get() {
            return VHXApplication.context.getExternalFilesDir(DOWNLOAD_DIRECTORY).apply { this?.mkdirs() }
        }
    private val tempDownloadDir: File?
        get() = VHXApplication.context.getExternalFilesDir(TEMP_DOWNLOAD_DIRECTORY).apply { this?.mkdirs() }

    /**
     * One worker thread backs both downloadScheduler and the task submitted in clearDownloads, so
     * work queued on either runs one item at a time, in submission order.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private val downloadScheduler = Schedulers.from(ioExecutor)
    private val compositeDisposable = CompositeDisposable()

    /**
     * Gates toast(); while false, the error branches in handleExceptions still update state and
     * log, but show nothing to the user.
     */
    var isToastAllowed = false

    // Database file kept by DownloadToGo
    private val dtgDatabasePath: String? by lazy {
        // Searched once, on first use: the first .db file found under filesDir/dtg. If none exists
        // yet, the null result is kept for the life of the object.
        File(VHXApplication.context.filesDir, "dtg").walkTopDown()
            .firstOrNull { it.isFile && it.name.endsWith(".db") }
            ?.path
    }

    internal val downloadNotificationManager = DownloadNotificationManager()

    /**
     * With sync over Wi-Fi only enabled, a metered connection returns false even though the device
     * has network access.
     */
    internal val hasAllowedConnection: Boolean
        get() {
            if (VHXApplication.preferences.isToSyncOverWifiOnly) {
                return ConnectivityHelper.isWifiOrNetworkNotMetered
            }
            return ConnectivityHelper.hasNetworkAccess
        }

    /**
     * Set by onCreate; a second onCreate call throws instead of starting twice.
     */
    private var started: Boolean = false

    /**
     * Runs on first access to DLManager. LiveData.observeForever must be called on the main
     * thread, so that first access has to happen there; each connection-type change then reruns
     * the queue check.
     */
    init {
        ConnectivityHelper.init()
        ConnectivityHelper.connectionTypeLiveData.observeForever {
            notifyConnectionOrSettingsChanged()
        }
    }

    /**
     * Emits the ContentManager once its start callback fires. Being a PublishSubject it does not
     * replay, so only callers already blocked in the contentManager getter receive it.
     */
    private val contentManagerStartedPublisher = PublishSubject.create<ContentManager>()
    /**
     * Returns the started instance directly; otherwise it blocks the calling thread until
     * initContentManager's start callback emits, so reads made before onResume wait for that
     * start.
     */
    internal val contentManager: ContentManager
        get() {
            val contentManager = ContentManager.getInstance(VHXApplication.context).takeIf { it.isStarted }
            return contentManager ?: (contentManagerStartedPublisher.blockingFirst())
        }

    /**
     * Reopened on demand: a null or closed handle triggers openDatabase on the path found above.
     * It stays null if no DownloadToGo database file was found.
     */
    private var dtgDatabase: SQLiteDatabase? = null
        get() {
            if (field == null || field?.isOpen == false) {
                field = dtgDatabasePath?.let { SQLiteDatabase.openDatabase(it, null, SQLiteDatabase.OPEN_READWRITE) }
            }
            return field
        }

    /**
     * Starts asynchronously on an io thread. The download limit and the state listener are set
     * before start, and the started instance is published for callers blocked in the
     * contentManager getter.
     */
    private fun initContentManager() {
        val contentManager = ContentManager.getInstance(VHXApplication.context)
        if (!contentManager.isStarted) {
            Single.fromCallable {
                contentManager.let {
                    it.settings.maxConcurrentDownloads = MAX_SIMULTANEOUS_DOWNLOADS
                    it.addDownloadStateListener(VimeoDownloadStateListener(DLManagerProvider()))
                    it.start { contentManagerStartedPublisher.onNext(it) }
                }
            }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { debugLog("[ERROR] - Error while starting the content manager", it) }
                )
                .addTo(compositeDisposable)
        }
    }

    // region DLManager API ==========================================================================
    @Synchronized
    fun onCreate() {
        // Only the first call queues work; onResume, not onCreate, starts the ContentManager.
        if (!started) {
            prepareNextVideoToDownload()
            started = true
        } else {
            throw Exceptions.InvalidStateException("The DLManager is already started")
        }
    }

    @Synchronized
    fun onTerminate() {
        // Disposes every pending subscription but leaves the container usable, so later commands
        // can still subscribe.
        compositeDisposable.clear()
    }

    @Synchronized
    fun onResume() {
        // The ContentManager is started here, before later steps use the getter that blocks until
        // this start completes.
        initContentManager()
        prepareNextVideoToDownload()

        // Refreshes the license of each completed download; the first failing video ends the
        // stream, so the videos after it wait for the next resume.
        updateLicenses(VHXApplication.context)
            .subscribeBy(
                onError = { debugLog("Failed while updating licenses", it) },
                onComplete = { debugLog("Licenses successfully updated") },
            )
            .addTo(compositeDisposable)
    }
    // endregion =====================================================================================

    // region COMMANDS ===============================================================================

    fun enqueue(videoId: Long) {
        // Checked on the caller's thread, so a logged-out user gets the exception directly instead
        // of through handleExceptions.
        if (!VHXApplication.preferences.isLoggedIn) {
            throw Exceptions.AuthenticationException()
        }
        enqueueInternal(videoId)
            .subscribeBy(
                onError = { handleExceptions(it) }
            ).addTo(compositeDisposable)
    }

    fun stop(videoId: Long) {
        asyncStop(videoId)
            .subscribeBy(
                onError = { handleExceptions(it) }
            )
            .addTo(compositeDisposable)
    }

    fun pause(videoId: Long) {
        // Reads contentManager, so this blocks until the ContentManager has started.
        val item = contentManager.findItem(videoId.toString())
        // Items that have not begun downloading, or that DownloadToGo does not know, are stopped.
        // Paused or failed ones only get PAUSED stored, a running one is paused inside
        // DownloadToGo, and a completed one has its stored state refreshed while the call is
        // logged as an exception.
        when (item?.state) {
            DownloadState.NEW, DownloadState.INFO_LOADED, null -> {
                stop(videoId = videoId)
            }
            DownloadState.PAUSED, DownloadState.FAILED -> {
                Completable.fromAction { offlineContentApi.updateDownloadStatus(videoId, DownloadStatus.PAUSED.code) }
                    .subscribeOn(downloadScheduler)
                    .subscribeBy(
                        onError = { debugLog("[ERROR] - Error while pausing download", it) }
                    ).addTo(compositeDisposable)
            }
            DownloadState.IN_PROGRESS -> {
                item.pauseDownload()
            }
            DownloadState.COMPLETED -> {
                updateDownloadState(videoId)
                AnalyticsClient.logException(IllegalStateException("App is trying to pause a complete video"))
            }
        }
    }

    fun segmentProgress(videoId: Long): Int? {
        // Number of files downloaded / total number of files
        return dtgDatabase?.let { db ->
            try {
                // Percentage of the item's rows in DownloadToGo's Files table that are marked
                // complete. For example, 10 of 40 gives 100 * 10 / 40 = 25, and integer division
                // rounds down.
                val allSegments = DatabaseUtils.queryNumEntries(db, "Files", "ItemID==$videoId")
                val completeSegments = DatabaseUtils.queryNumEntries(db, "Files", "ItemID==$videoId AND FileComplete==1")
                // Zero rows yields null instead of dividing by zero. Any query error, or a missing
                // database, also yields null.
                allSegments.takeIf { it > 0 }?.let { (100 * completeSegments / it) }?.toInt()
            } catch (e: Exception) {
                null
            }
        }
    }

    fun reDownload(videoId: Long) {
        // notifyStop is false so the stop does not start another queued video before this one is
        // queued again; enqueueInternal then runs the queue check itself.
        asyncStop(videoId, notifyStop = false)
            .andThen(enqueueInternal(videoId))
            .subscribeBy(
                onError = { handleExceptions(it) }
            ).addTo(compositeDisposable)
    }

    fun cancelSync(
        videoId: Long,
        startAction: (() -> Unit)? = null,
        endAction: (() -> Unit)? = null,
        errorAction: (() -> Unit)? = null
    ) {
        // Runs asynchronously. startAction fires on subscription and endAction on completion or
        // failure; on failure endAction runs before errorAction, because doOnTerminate sits ahead
        // of doOnError in the chain.
        cancel(videoId)
            .doOnSubscribe {
                startAction?.invoke()
            }
            .doOnTerminate {
                endAction?.invoke()
            }
            .doOnError { errorAction?.invoke() }
            .subscribeBy(
                onError = { debugLog("[ERROR] - Error while cancelling download", it) }
            )
            .addTo(compositeDisposable)
    }

    private fun cancel(videoId: Long): Completable {
        // The stored record is deleted only after the stop succeeds; if the stop fails, the record
        // is kept. The stop also runs the queue check for the next video.
        return asyncStop(videoId)
            .andThen(
                Completable.fromCallable {
                    offlineContentApi.delete(videoId)
                }
            )
            .subscribeOn(Schedulers.io())
    }

    fun clearDownloads() {
        // Runs on the same single thread as downloadScheduler, so it starts only after the status
        // work already queued there. It removes the stored records first, then the DownloadToGo
        // items with their notifications, then the files in both folders.
        ioExecutor.execute {
            // Delete entities
            offlineContentApi.deleteAll()

            // Reset notifications
            contentManager.getDownloads(*DownloadState.values()).forEach {
                // Every DownloadState is passed to getDownloads, so items in any state are
                // removed.
                downloadNotificationManager.cancelNotification(videoId = it.itemId)
                contentManager.removeItem(it.itemId)
            }

            // Remove saved files
            tempDownloadDir?.listFiles()?.forEach { it.deleteRecursively() }
            downloadDir?.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    fun updateLicenses(context: Context): Observable<OfflineVideo> {
        // Returns a cold stream: nothing runs until it is subscribed, as onResume does. It emits
        // each OfflineVideo that updateLicense returns.
        return offlineContentApi.completedDownloads()
            .toObservable()
            .flatMapIterable { it }
            .flatMapSingle { it.updateLicense(context) }
            .subscribeOn(Schedulers.io())
    }

    fun notifyConnectionOrSettingsChanged() {
        // Only a connection that the Wi-Fi-only setting allows restarts the queue; losing the
        // connection changes nothing here.
        if (hasAllowedConnection) {
            prepareNextVideoToDownload()
        }
    }

    // endregion =====================================================================================

    // region ACTIONS ================================================================================
    private fun enqueueInternal(videoId: Long): Single<OfflineVideo> {
        // Errors from the lookup go to enqueueInternalFallback. After success the queue check
        // runs, so a newly queued video can start at once.
        return offlineContentApi.get(videoId)
            // A stored video that is not queued, waiting, running or completed goes back to the queue.
            .map { if (it.status in RESTARTABLE_STATUSES) it.copy(status = DownloadStatus.QUEUED).also(offlineContentApi::save) else it }
            .onErrorResumeNext { enqueueInternalFallback(videoId, it) }
            .doOnSuccess { prepareNextVideoToDownload() }
            .subscribeOn(Schedulers.io())
    }

    /**
     * An item that DownloadToGo already knows is resumed directly, with no checks. Only a new
     * video passes checkIfCanSendDownload before it is sent, and any rejection goes to
     * handleExceptions with the video id.
     */
    internal fun startDownload(offlineVideo: OfflineVideo) {
        // We are using only a single Downloader so we can use a specified store to check if there's an Downloader working on it.
        // If there's no store we will create one, fetch the subtitles and starts to download the metadata.
        contentManager.findItem(offlineVideo.id.toString())?.startDownload()
            ?: checkIfCanSendDownload(offlineVideo)
                .andThen(sendToDownloadToGo(offlineVideo))
                .subscribeOn(downloadScheduler)
                .subscribeBy(
                    onError = { handleExceptions(offlineVideo.id, it) }
                )
                .addTo(compositeDisposable)
    }

    /**
     * Rejections use AssertionError, which handleExceptions returns on without a toast or an
     * analytics log, so a video that cannot start now just waits for a later queue check.
     */
    private fun checkIfCanSendDownload(offlineVideo: OfflineVideo): Completable {
        return Completable.fromAction {
            if (!hasAllowedConnection) {
                throw AssertionError("No connection or cellular usage is disabled.")
            }
            // A count of MAX_SIMULTANEOUS_DOWNLOADS or more blocks the start, matching
            // maxConcurrentDownloads.
            if (offlineContentApi.countRunningDownloads() >= MAX_SIMULTANEOUS_DOWNLOADS) {
                throw AssertionError("Cannot start download. Max downloads running count reached.")
            }
            // Only QUEUED or WAITING_CONNECTION videos may start, although the message names
            // QUEUED only.
            if (!(offlineVideo.status == DownloadStatus.QUEUED || offlineVideo.status == DownloadStatus.WAITING_CONNECTION)) {
                throw AssertionError("The video isn't in the ${DownloadStatus.QUEUED} state")
            }
        }
    }

    /**
     * Any existing DownloadToGo item for the id is removed first, so createItem starts fresh.
     * Failures are caught and passed to handleExceptions inside the action, so the returned
     * Completable completes normally and startDownload's onError sees only rejections from the
     * checks.
     */
    private fun sendToDownloadToGo(offlineVideo: OfflineVideo): Completable {
        return Completable.fromAction {
            try {
                val videoId = offlineVideo.id.toString()
                contentManager.findItem(videoId)?.also { contentManager.removeItem(it.itemId) }

                // blockingGet runs the stream lookup and the URL resolution on the download thread
                // and holds that thread until the URL is known.
                BrandInteractor.siteApiClient.video(videoId = offlineVideo.id)
                    .downloadStream()
                    .flatMap { DownloadUrlResolver(offlineVideo)(it) }
                    .blockingGet()
                    .also { preparedUrl ->
                        debugLog("Sending to DownloadToGo: $preparedUrl")

                        AnalyticsClient.sendEvent(
                            type = PlatformEventType.VIDEO_DOWNLOAD_STARTED,
                            uniqueName = offlineVideo.id,
                            itemType = AnalyticsItemType.Video,
                            itemTitle = offlineVideo.title,
                        )

                        // The item is created and its metadata load requested before STARTING is
                        // stored. Subtitles are fetched separately, and their outcome does not
                        // affect the video download.
                        contentManager.createItem(videoId, preparedUrl).loadMetadata()
                        offlineContentApi.updateDownloadStatus(videoId = offlineVideo.id, status = DownloadStatus.STARTING.code)

                        downloadSubtitles(videoId = offlineVideo.id)
                    }
            } catch (e: Exception) {
                handleExceptions(videoId = offlineVideo.id, throwable = e)
            }
        }
    }

    // Resolves the redirect of known hosts to get the final download URL
    internal fun getFinalUrl(stream: Stream): Single<String> {
        return Single.fromCallable {
            // A stream without a URL fails the Single.
            var initialUrl = stream.url ?: throw Exceptions.InvalidStateException("Stream doesn't have URL")
            // Only hosts listed in REDIRECT_HOST_NAMES are probed. A HEAD request with redirects
            // disabled returns the redirect response, and its Location header replaces the URL;
            // with no Location header the original URL is kept.
            if (REDIRECT_HOST_NAMES.contains(Uri.parse(initialUrl).host)) {
                val builder = OkHttpClient.Builder().followRedirects(false)
                EnableTls12.onPreApi22(builder)
                builder.build()
                    .newCall(Request.Builder().url(initialUrl).head().build())
                    .execute()
                    .use { it.header("Location") }
                    ?.let { initialUrl = it }
            }
            initialUrl
        }
    }

    private fun downloadSubtitles(videoId: Long) {
        // The first failing track ends the stream with a logged failure; the video download itself
        // is unaffected.
        BrandInteractor.siteApiClient.video(videoId = videoId).apiTextTracks()
            .subscribeOn(Schedulers.io())
            .toObservable()
            .flatMapIterable { it }
            .flatMapSingle(::downloadTextTrack)
            .subscribeBy(
                onError = {
                    debugLog("[SUBTITLE] - Download FAILED")
                },
                onComplete = {
                    debugLog("[SUBTITLE] - Downloaded text tracks for video $videoId")
                }
            )
            .addTo(compositeDisposable)
    }

    internal fun downloadTextTrack(apiTextTrack: ApiTextTrack): Single<Unit> {
        // Only tracks whose downloadStatus is 0 are fetched; any other status returns Unit without
        // a request. A new client is built on every call.
        return Single.fromCallable {
            val client = EnableTls12.onPreApi22(OkHttpClient.Builder()).build()

            if (apiTextTrack.downloadStatus == 0) {
                val callback = ApiTextTrackDownloadCallback(apiTextTrack)
                try {
                    client.newCall(Request.Builder().url(apiTextTrack.remoteUrl).get().build())
                        .execute()
                        .let {
                            callback.onResponse(it)
                        }
                } catch (t: IOException) {
                    debugLog("[SUBTITLE] - Error", t)
                    // An IOException hands the track to enqueueForRetry instead of failing the
                    // Single; other exception types still fail it.
                    callback.enqueueForRetry()
                }
            }
        }
    }

    /**
     * Loads the record for the DownloadToGo item and passes it, with the id, to
     * onUpdateDownloadStateSuccess. The returned Disposable is also held in compositeDisposable.
     */
    private fun updateDownloadState(itemId: Long): Disposable {
        // On the download thread, so DownloadToGo's events are handled one at a time, in order.
        return offlineContentApi.get(itemId)
            .subscribeOn(downloadScheduler)
            .subscribeBy(
                onError = { debugLog("[ERROR] - Error while updating download state", it) },
                onSuccess = { onUpdateDownloadStateSuccess(itemId, it) }
            ).addTo(compositeDisposable)
    }

    internal fun prepareNextVideoToDownload() {
        // At or above MAX_SIMULTANEOUS_DOWNLOADS running, the Maybe is empty and nothing starts.
        // Below that, the running count picks the next waiting video, an error there is replaced
        // by the queued-video loader's result, and the chosen video starts only if the connection
        // check passes. For example, with 1 running and a higher limit, one video may start per
        // call.
        Single.fromCallable { offlineContentApi.countRunningDownloads() }
            .filter { it < MAX_SIMULTANEOUS_DOWNLOADS }
            .map { it.nextVideoToDownload() }
            .onErrorReturn { onErrorNoNextVideo(it) }
            .filter { it.isNextVideoDownloadable() }
            .subscribeOn(downloadScheduler)
            .subscribeBy(
                onError = { debugLog("[ERROR] prepareNextVideoToDownload", it) },
                onSuccess = { startDownload(it) }
            )
            .addTo(compositeDisposable)
    }

    fun newDownloaderMigration() {
        fun String?.getFilePath(): String = this?.removePrefix("file://") ?: "invalid-path"

        // Reading the property forces the getter, so the migration waits here until the
        // ContentManager has started.
        contentManager
        offlineContentApi.getAllVideos().flatMapCompletable { videos ->
            Completable.fromAction {
                // First pass: any video whose DownloadToGo playback file exists on disk gets that
                // URL stored as its path.
                videos.forEach { offlineVideo ->
                    contentManager.getPlaybackURL(offlineVideo.id.toString())?.also { downloadedUrl ->
                        if (File(downloadedUrl.getFilePath()).exists()) {
                            offlineContentApi.updateDownloadPath(videoId = offlineVideo.id, newPath = downloadedUrl)
                        }
                    }
                }

                // Second pass: only the videos that DownloadToGo does not know.
                videos.filter { contentManager.findItem(it.id.toString()) == null }
                    .forEach { offlineVideoItem ->
                        when (offlineVideoItem.status) {
                            DownloadStatus.COMPLETED -> {
                                // Tries the stored path, then the same path with the Movies and
                                // Downloads folder names swapped in each direction. The first path
                                // that exists is stored; if none exists, the record is left
                                // unchanged.
                                offlineVideoItem.path
                                    ?.let { path ->
                                        listOf(path,
                                            path.replace(Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS),
                                            path.replace(Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_MOVIES))
                                    }
                                    ?.firstOrNull { File(it).exists() }
                                    ?.also { offlineContentApi.updateDownloadPath(videoId = offlineVideoItem.id, newPath = it) }
                            }
                            // Stopped videos stay stopped. Any other status is stopped without
                            // queuing another video and then enqueued again, so it restarts
                            // through DownloadToGo.
                            DownloadStatus.STOPPED -> {
                                // Do nothing
                            }
                            else -> {
                                // Stop first
                                asyncStop(offlineVideoItem.id, notifyStop = false).andThen(
                                    // Enqueue again
                                    enqueueInternal(offlineVideoItem.id)
                                ).subscribeBy(
                                    onError = { handleExceptions(it) }
                                ).addTo(compositeDisposable)
                            }
                        }
                    }
            }
        }.subscribeOn(Schedulers.io()).subscribeBy(
            onError = { debugLog("[ERROR] - Error while stopping downloads", it) },
            onComplete = { debugLog("Downloads migrated") }
        ).addTo(compositeDisposable)
    }

    private fun asyncStop(videoId: Long, notifyStop: Boolean = true): Completable {
        // The record is loaded on the download thread, and a missing record fails the Completable
        // before anything else runs. A failed file removal is only logged; the finally block still
        // saves STOPPED and clears the notification.
        return offlineContentApi.get(videoId)
            .subscribeOn(downloadScheduler)
            .flatMapCompletable { offlineVideo ->
                Completable.fromCallable {
                    try {
                        removeDownloadFiles(offlineVideo)
                    } catch (t: Throwable) {
                        debugLog("Error happened deleting download files.", t)
                    } finally {
                        offlineContentApi
                            .save(offlineVideo.copy(status = DownloadStatus.STOPPED))
                        downloadNotificationManager.cancelNotification(videoId = videoId.toString())

                        // If after stopping the download, none is scheduled
                        // try starting the next download
                        if (notifyStop) {
                            prepareNextVideoToDownload()
                        }
                    }
                }
            }
    }

    // endregion =====================================================================================

    // region ERROR HANDLING =========================================================================

    internal fun handleExceptions(videoId: Long?, throwable: Throwable) {
        // A CompositeException is logged as the list of its inner exceptions.
        val message = (throwable as? CompositeException)?.exceptions?.toString() ?: throwable.toString()
        "DLManager".debugLog("[ERROR] $message")

        // Most branches fall through to the analytics log at the end. AssertionError, and the
        // probing branch when a video id is given, return before it.
        when (throwable) {
            is AssertionError -> {
                // Rejections from checkIfCanSendDownload cause no toast, no status change and no
                // analytics log.
                return
            }
            is Exceptions.InvalidStateException, is Exceptions.FileNotFoundException -> {
                toast(R.string.library_offline_download_generic_message_error)
            }
            is Utils.LowDiskSpaceException -> {
                // Low disk space clears this video's notification, warns the user, and passes
                // every incomplete download to IncompleteDownloadResetter on the download thread.
                if (videoId != null) {
                    downloadNotificationManager.cancelNotification(videoId = videoId.toString())
                }
                toast(R.string.library_offline_download_no_space_message_error)
                downloadNotificationManager.lowStorageNotification()

                offlineContentApi.notCompletedDownloads()
                    .subscribeOn(downloadScheduler)
                    .subscribeBy(
                        onError = { debugLog("[ERROR] prepareNextVideoToDownload $it") },
                        onSuccess = { onNotCompletedDownloads(it) }
                    ).addTo(compositeDisposable)
            }
            is SSLException -> {
                // A message containing "connection abort" is treated as lost connectivity, so the
                // video waits. Any other SSL failure marks the video FAILED.
                if (throwable.message?.contains("connection abort") == true) {
                    updateStatus(videoId = videoId, status = DownloadStatus.WAITING_CONNECTION)
                } else {
                    updateStatus(videoId = videoId, status = DownloadStatus.FAILED)
                    AnalyticsClient.logException(throwable)
                }
            }
            is HttpException -> {
                // Status codes other than forbidden and not found only reach the analytics log below.
                when (throwable.code()) {
                    // A 403 stops the video and asks the user to sign in again. A 404 cancels it,
                    // which also deletes its record.
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        if (videoId != null) {
                            stop(videoId = videoId)
                        }
                        toast(R.string.general_renew_message_text_sign_in_only)
                    }
                    HttpURLConnection.HTTP_NOT_FOUND -> {
                        if (videoId != null) {
                            cancelSync(videoId = videoId)
                        }
                        toast(R.string.library_offline_download_generic_message_error)
                    }
                }
            }
            is UnknownHostException -> {
                // An unknown host means no usable network, so the video waits for connectivity.
                updateStatus(videoId, DownloadStatus.WAITING_CONNECTION)
            }
            else -> {
                if (videoId != null) {
                    // Opens the item's content URL to tell network trouble from other failures. A
                    // connect error goes to onConnectError, and a successful connection goes to
                    // onConnectSuccess with the original throwable. A missing item makes URL(null)
                    // throw, which takes the error path. Without a video id, only the analytics
                    // log runs.
                    contentManager.findItem(videoId.toString())?.contentURL
                        .let { Single.fromCallable { URL(it) } }
                        .subscribeOn(Schedulers.io())
                        .map { it.openConnection().apply { connect() } }
                        .subscribeBy(
                            onError = { onConnectError(videoId, it) },
                            onSuccess = { onConnectSuccess(videoId, throwable, it) }
                        )
                        .addTo(compositeDisposable)
                    return
                } // else log
            }
        }
        AnalyticsClient.logException(throwable)
    }

    /**
     * Used where no video id is known; the last branch then skips the probe and only logs.
     */
    internal fun handleExceptions(throwable: Throwable) = handleExceptions(null, throwable)

    internal fun updateStatus(videoId: Long?, status: DownloadStatus) {
        // A null id does nothing. The status write runs on the download thread, while the
        // notification is cancelled at once on the caller's thread.
        videoId?.let {
            Completable.fromAction { offlineContentApi.updateDownloadStatus(it, status.code) }
                .subscribeOn(downloadScheduler)
                .subscribeBy(onError = { error -> debugLog("[ERROR] - Error while updating download status", error) })
                .addTo(compositeDisposable)

            downloadNotificationManager.cancelNotification(videoId = videoId.toString())
        }
    }

    // endregion =====================================================================================

    // region UTILS

    fun removeDownloadFiles(offlineVideo: OfflineVideo) {
        contentManager.findItem(offlineVideo.id.toString())?.also {
            contentManager.removeItem(it.itemId)
        }

        var path: String? = offlineVideo.path
        // Paths containing "dtg" are not deleted here, only through removeItem above. Any other
        // path is deleted as a single file, and its downloadId is removed from the system
        // DownloadManager.
        if (path?.contains("dtg") == true) path = null
        if (path != null) {
            File(path).delete()

            (VHXApplication.context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)?.remove(offlineVideo.downloadId)
        }
    }

    private fun toast(@StringRes messageResId: Int) {
        if (isToastAllowed) {
            VHXApplication.showToast(messageResId)
        }
    }

    /**
     * Reloads the queued text tracks and feeds each one through downloadTextTrack; the flatMap
     * only logs the list and passes it on.
     */
    internal fun retrySubtitlesDownload() {
        offlineContentApi
            .getQueuedApiTextTracks()
            .subscribeOn(Schedulers.io())
            .flatMap {
                debugLog("[SUBTITLE] - Subtitles to retry: $it")
                Single.just(it)
            }
            .toObservable()
            .flatMapIterable { it }
            .flatMapSingle(::downloadTextTrack)
            .subscribeBy(
                onError = {
                    debugLog("[SUBTITLE] - Download FAILED")
                },
                onComplete = {
                    debugLog("[SUBTITLE] - Download SUCCESS")
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * The statuses that enqueueInternal resets to QUEUED; any other status is kept when a video is
     * enqueued again.
     */
    private val RESTARTABLE_STATUSES = listOf(DownloadStatus.PAUSED, DownloadStatus.STOPPED, DownloadStatus.FAILED, DownloadStatus.NONE)

    /**
     * Each helper hands one step of the Rx chains above to a separately invoked object.
     * WaitingConnectionFallback and DownloadFailureHandler receive DLManager itself to act on.
     */
    private fun enqueueInternalFallback(videoId: Long, error: Throwable) = VideoFetchFallback(videoId)(error)

    private fun Int.nextVideoToDownload() = NextWaitingVideoLoader(this)

    private fun onErrorNoNextVideo(error: Throwable) = NextQueuedVideoLoader(error)

    private fun OfflineVideo.isNextVideoDownloadable() = ConnectionAvailabilityChecker(this)

    private fun onUpdateDownloadStateSuccess(itemId: Long, video: OfflineVideo) = DownloadStateUpdater(itemId)(video)

    private fun onNotCompletedDownloads(videos: List<OfflineVideo>) = videos.forEach(IncompleteDownloadResetter)

    private fun onConnectError(videoId: Long?, error: Throwable) = WaitingConnectionFallback(videoId, DLManager)(error)

    private fun onConnectSuccess(videoId: Long?, throwable: Throwable, connection: URLConnection) =
        DownloadFailureHandler(videoId, throwable, DLManager)(connection)

    // endregion =====================================================================================

    internal class DLManagerProvider : VimeoDownloadStateListener.Provider {

        // Receives callbacks from the VimeoDownloadStateListener registered in initContentManager.
        // Here the license is refreshed on an io thread, and failures are only logged.
        override fun onDownloadStarted(videoId: Long) {
            offlineContentApi.get(videoId = videoId)
                .subscribeOn(Schedulers.io())
                .flatMap { it.updateLicense(VHXApplication.context) }
                .subscribeBy(
                    onError = { debugLog("[ERROR] - Error while updating license", it) }
                ).addTo(compositeDisposable)
        }

        override fun onDownloadUpdated(videoId: Long) {
            updateDownloadState(videoId)
        }

        // An event without a throwable is ignored.
        override fun onDownloadError(videoId: Long?, throwable: Throwable?) {
            throwable?.also { handleExceptions(videoId, it) }
        }

        override fun getDownloadTrack(trackList: List<DownloadItem.Track>): DownloadItem.Track? {
            // Picks the track with the highest score against the preferred quality's minBitrate. A
            // later track replaces the best one only with a strictly higher score, so ties keep
            // the earlier track: scores 5, 9, 9 select the second track. An empty list returns
            // null.
            return trackList.fold(Pair(trackList.firstOrNull(), trackList.firstOrNull()?.score(VHXApplication.preferences.downloadQuality.minBitrate) ?: 0L)) { best, track ->
                val score = track.score(VHXApplication.preferences.downloadQuality.minBitrate)
                if (best.second < score) {
                    best.copy(first = track, second = score)
                } else
                    best
            }.first
        }
    }
}
