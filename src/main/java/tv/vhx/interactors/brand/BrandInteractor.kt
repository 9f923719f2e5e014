/*
 * Builds the Retrofit client for the site API and keeps one instance, which is rebuilt when the
 * base URL in the settings changes. SiteApiClient exposes endpoints as RxJava streams decoded with
 * the shared Gson, and VideoRequests binds one video id to them.
 */
package tv.vhx.interactors.brand

import com.google.gson.annotations.SerializedName
import com.vimeo.player.core.MediaDrmCallback
import com.vimeo.player.ott.models.video.OttStream
import com.vimeo.player.ott.tls.EnableTls12
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.Video

object BrandInteractor {

    /**
     * Read and replaced only inside the synchronized getter.
     */
    private var client: SiteApiClient? = null

    /** The site API at the base URL of the settings. */
    val siteApiClient: SiteApiClient
        @Synchronized get() {
            val baseUrl = VHXApplication.preferences.apiBaseUrl
            // For example, changing apiBaseUrl to another server makes the next read build a new
            // client and keep it.
            return client?.takeIf { it.baseUrl == baseUrl } ?: SiteApiClient(baseUrl).also { client = it }
        }
}

class SiteApiClient(val baseUrl: String) {

    internal interface Api {
        @GET("videos/{id}")
        fun video(@Path("id") videoId: Long): Observable<Video>

        @GET("videos/{id}/download")
        fun downloadStream(@Path("id") videoId: Long): Single<DownloadStream>

        @GET("videos/{id}/text_tracks")
        fun textTracks(@Path("id") videoId: Long): Single<List<ApiTextTrack>>
    }

    /**
     * Raw reply of the download endpoint; a null license_url gives an OttStream with no DRM
     * callback.
     */
    internal class DownloadStream(
        @SerializedName("url") val url: String?,
        @SerializedName("license_url") val licenseUrl: String?
    )

    /**
     * Retrofit requires the base URL to end with a slash, as the settings default does.
     */
    private val api = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(EnableTls12.onPreApi22(OkHttpClient.Builder()).build())
        .addConverterFactory(GsonConverterFactory.create(VimeoOTTApiClient.gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(Api::class.java)

    fun video(videoId: Long) = VideoRequests(videoId)

    inner class VideoRequests(private val videoId: Long) {

        fun get(strategy: VimeoOTTApiClient.FetchPriorityStrategy): Observable<Video> = api.video(videoId)

        /** The file to download and, for DRM, its license URL. */
        fun downloadStream(): Single<OttStream> =
            api.downloadStream(videoId).map { OttStream(it.url, it.licenseUrl?.let(::MediaDrmCallback)) }

        fun apiTextTracks(): Single<List<ApiTextTrack>> = api.textTracks(videoId)
    }
}
