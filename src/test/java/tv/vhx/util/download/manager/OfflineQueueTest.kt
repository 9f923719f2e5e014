/*
 * Checks the store's download queue queries and DLManagerProvider's choice of a download track.
 * The first test seeds videos in several statuses, then reads the next download order, the first
 * queued and first waiting videos, the running count and the completed list. It does this before
 * and after changing the store. The second test sets preferences.downloadQuality before each
 * choice of track.
 */
package tv.vhx.util.download.manager

import com.kaltura.dtg.DownloadItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.Preferences.DownloadQuality
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.offlineVideo
import tv.vhx.settleDownloadThread
import tv.vhx.store

@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {

    @Test
    fun `the queue takes queued and waiting videos by download order and counts the running ones`() {
        // The app's start looks for a next download; with no connection it would mark a queued video as waiting.
        settleDownloadThread()
        // On an empty store, the next download order starts at 1.
        assertEquals(1, store.blockingGetNextDownloadOrder())
        offlineVideo(5, DownloadStatus.QUEUED)
        offlineVideo(3, DownloadStatus.QUEUED)
        offlineVideo(4, DownloadStatus.WAITING_CONNECTION)
        offlineVideo(6, DownloadStatus.STARTING)
        offlineVideo(7, DownloadStatus.IN_PROGRESS)
        offlineVideo(8, DownloadStatus.COMPLETED)

        // Six videos are saved, so the next order is 7.
        assertEquals(7, store.blockingGetNextDownloadOrder())
        // Video 5 was saved before video 3, so the queue follows download order, not id.
        assertEquals(5L, store.firstQueuedDownload().blockingGet().id)
        assertEquals(4L, store.firstWaitingConnectionDownload().blockingGet().id)
        assertEquals(2, store.countRunningDownloads())
        assertEquals(listOf(8L), store.completedDownloads().blockingGet().map { it.id })

        store.updateDownloadStatus(5, DownloadStatus.COMPLETED.code)
        store.delete(4)
        assertEquals(3L, store.firstQueuedDownload().blockingGet().id)
        // With no waiting video left, the query errors with NoSuchElementException instead of
        // emitting nothing.
        store.firstWaitingConnectionDownload().test().assertError(NoSuchElementException::class.java)
    }

    @Test
    fun `the download track is the one whose bitrate best fits the quality setting`() {
        // Two tracks share 1 200 000, and assertSame below shows the first of them is the one
        // taken.
        val tracks = listOf(DownloadItem.Track(500_000), DownloadItem.Track(4_000_000), DownloadItem.Track(1_200_000), DownloadItem.Track(1_200_000))
        val provider = DLManager.DLManagerProvider()
        fun choose(quality: DownloadQuality, offered: List<DownloadItem.Track> = tracks): DownloadItem.Track? {
            VHXApplication.preferences.downloadQuality = quality
            return provider.getDownloadTrack(offered)
        }
        // MEDIUM takes the first 1 200 000 track, LOW the lowest bitrate, and HIGH the highest.
        assertSame(tracks[2], choose(DownloadQuality.MEDIUM))
        assertSame(tracks[0], choose(DownloadQuality.LOW))
        assertSame(tracks[1], choose(DownloadQuality.HIGH))
        // Offered only 500 000 and 100, HIGH takes the higher, 500 000.
        assertSame(tracks[0], choose(DownloadQuality.HIGH, tracks.take(1) + DownloadItem.Track(100)))
        // With no tracks offered, no track is chosen.
        assertNull(choose(DownloadQuality.HIGH, emptyList()))
    }
}
