/*
 * Relays DownloadToGo's events to the provider, using the item's id parsed as a Long. Progress,
 * pause and completion all become onDownloadUpdated calls. Failures and metadata errors go to
 * onDownloadError.
 */
package tv.vhx.util.download.manager

import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadStateListener

/**
 * Turns DownloadToGo's events into the download manager's calls, by video id.
 */
internal class VimeoDownloadStateListener(private val provider: Provider) : DownloadStateListener {

    interface Provider {
        fun onDownloadStarted(videoId: Long)
        fun onDownloadUpdated(videoId: Long)
        fun onDownloadError(videoId: Long?, throwable: Throwable?)
        fun getDownloadTrack(trackList: List<DownloadItem.Track>): DownloadItem.Track?
    }

    /**
     * A start is reported twice: first as a start, then as an update.
     */
    override fun onDownloadStart(item: DownloadItem) {
        provider.onDownloadStarted(item.itemId.toLong())
        provider.onDownloadUpdated(item.itemId.toLong())
    }

    override fun onProgressChange(item: DownloadItem, downloadedBytes: Long) = provider.onDownloadUpdated(item.itemId.toLong())

    override fun onDownloadPause(item: DownloadItem) = provider.onDownloadUpdated(item.itemId.toLong())

    override fun onDownloadComplete(item: DownloadItem) = provider.onDownloadUpdated(item.itemId.toLong())

    /**
     * Uses toLongOrNull, unlike the other handlers, so an id that is not a number still reports
     * the error, with a null id.
     */
    override fun onDownloadFailure(item: DownloadItem, error: Exception) = provider.onDownloadError(item.itemId.toLongOrNull(), error)

    /**
     * Once metadata loads without error, the download starts at once; on an error nothing is
     * started.
     */
    override fun onDownloadMetadata(item: DownloadItem, error: Exception?) {
        if (error != null) {
            provider.onDownloadError(item.itemId.toLongOrNull(), error)
        } else {
            item.startDownload()
        }
    }

    /**
     * The provider picks which of the offered tracks to download.
     */
    override fun onTracksAvailable(item: DownloadItem, tracks: List<DownloadItem.Track>): DownloadItem.Track? =
        provider.getDownloadTrack(tracks)
}
