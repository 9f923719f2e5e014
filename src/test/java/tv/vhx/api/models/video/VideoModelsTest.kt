/*
 * Checks the video models against the same Gson the API client uses. Each test starts from fresh
 * inputs made by parse or offline and shares no state. The tests cover how a parsed Video builds
 * its playback info: whether it is live, and where its ad URL comes from. They also cover how
 * OfflineVideo is compared, hashed and printed, how it plays a stored file, and when license
 * renewal fails. The last test checks how downloader states map to DownloadStatus and how progress
 * is computed.
 */
package tv.vhx.api.models.video

import com.kaltura.dtg.DownloadState
import com.vimeo.player.core.ImmutableStreamProvider
import com.vimeo.player.ott.models.video.Duration
import java.io.File
import java.io.IOException
import java.util.Date
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus.*

@RunWith(RobolectricTestRunner::class)
class VideoModelsTest {

    // Parsing through VimeoOTTApiClient.gson gives the same field names and adapters as production
    // parsing.
    private fun parse(json: String) = VimeoOTTApiClient.gson.fromJson(json, Video::class.java)

    // Builds a completed offline video with a fixed two-byte license id and a local file path.
    // Only the license URL varies, and it decides whether a DRM callback is built.
    private fun offline(licenseUrl: String? = null) = OfflineVideo(
        id = 1, licenseUrl = licenseUrl, offlineLicenseId = byteArrayOf(1, 2), path = "file:///1.mp4",
        status = COMPLETED, description = null, shortDescription = null, pageUrl = null,
        thumbnails = null, title = "A", commentsEnabled = true, duration = Duration(900),
        isFree = true, slug = null, canonicalCollectionId = 10
    )

    @Test
    fun `a parsed video keeps its fields, is live until ENDED and prefers a custom ad link`() {
        val video = parse(File("stubs/catalogue/1.json").readText().replace("{base}", "http://host/"))
        assertEquals(listOf(1L, "Morning Stretch", 900L, "Everyday Yoga"), listOf(video.id, video.title, video.duration.seconds, video.parentName))
        // A video parsed from its id alone, with a different updatedAt, still falls into the same
        // set slot as the full one. Equality and hashing therefore ignore the other fields and
        // that timestamp.
        assertEquals(1, hashSetOf(video, parse("""{"id": 1}""").apply { updatedAt = Date(0) }).size)
        with(video.playbackInfoBuilder) {
            assertEquals("http://host/media/1.png", thumbnail)
            assertNull(adsUrl)
            // Without a custom ad link, the ad URL is left to the stream provider.
            assertTrue(adsUrlFromStreamProvider)
            assertFalse(isLive)
        }
        // Builds a live video whose metadata carries a custom ad link; only live_status changes
        // between calls.
        fun live(status: String) = parse("""{"id": 7, "live_video": true, "live_status": "$status",
            "metadata": {"custom_ad_link": "http://ad"}}""").playbackInfoBuilder
        assertFalse(live("ENDED").isLive)
        with(live("STARTED")) {
            assertTrue(isLive)
            // A custom ad link overrides the stream provider as the ad source.
            assertEquals("http://ad", adsUrl)
            assertFalse(adsUrlFromStreamProvider)
        }
    }

    @Test
    fun `offline videos are equal by license content, duration seconds and status, whatever their build time`() {
        val video = offline()
        // The sleep gives the two builds different createdAt values, which the next assertion
        // confirms. The equality checks below then show that createdAt is ignored.
        Thread.sleep(5)
        val same = offline()
        assertNotEquals(video.createdAt, same.createdAt)
        assertEquals(video, same)
        assertEquals(video.hashCode(), same.hashCode())
        // A new Duration with the same 900 seconds still compares equal, so duration is compared
        // by value.
        assertEquals(video, video.copy(duration = Duration(900)))
        assertNotEquals(video, video.copy(offlineLicenseId = byteArrayOf(1, 3)))
        // A null license id differs from a set one, and the check runs in both directions to cover
        // symmetry.
        assertNotEquals(video, video.copy(offlineLicenseId = null))
        assertNotEquals(video.copy(offlineLicenseId = null), video)
        assertNotEquals(video, video.copy(duration = Duration(901)))
        assertNotEquals(video, video.copy(status = PAUSED))
        // toString prints the array contents rather than an array reference.
        assertTrue(video.toString().contains("offlineLicenseId=[1, 2]"))
    }

    @Test
    fun `an offline video plays its stored file and license, with DRM only given a license URL`() {
        val builder = offline("https://drm/license").playbackInfoBuilder
        assertEquals("file:///1.mp4", (builder.streamProvider as ImmutableStreamProvider).stream.url)
        assertArrayEquals(byteArrayOf(1, 2), builder.licenseId)
        assertEquals("https://drm/license", builder.drmCallback?.licenseUrl)
        assertNull(offline().playbackInfoBuilder.drmCallback)
        // A blank license URL counts as none, just like null.
        assertNull(offline(" ").playbackInfoBuilder.drmCallback)
    }

    @Test
    fun `renewing a license returns a DRM-free video itself and fails when the license server refuses`() {
        val context = RuntimeEnvironment.getApplication()
        val plain = offline()
        // A video with no license URL comes back as the very same instance.
        assertSame(plain, plain.updateLicense(context).blockingGet())
        offline("https://drm/license").updateLicense(context).test().assertError(IOException::class.java)
    }

    @Test
    fun `download states map to statuses and progress is the percent of bytes received`() {
        // NEW, INFO_LOADED, IN_PROGRESS, PAUSED, COMPLETED, FAILED
        assertEquals(listOf(STARTING, STARTING, IN_PROGRESS, PAUSED, COMPLETED, FAILED), DownloadState.values().map { DownloadStatus.from(it) })
        // 100 of 400 bytes gives 25. A zero total gives 0 instead of a division error.
        assertEquals(25, offline().copy(totalBytes = 400, currentBytes = 100).getProgress())
        assertEquals(0, offline().copy(totalBytes = 0, currentBytes = 100).getProgress())
    }
}
