/*
 * Writes a downloaded subtitle file to the download directory and keeps the track's stored
 * downloadStatus in step with it. Creating the callback saves status 1. onResponse copies a 200 or
 * 201 body to a file named from the hash of the remote URL. It saves status 2 with the local path
 * only when the byte count matches the declared content length. Any other status code, or any
 * exception, saves status 0 through enqueueForRetry.
 */
package tv.vhx.util.download

import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import okhttp3.Response
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.util.download.manager.DLManager

class ApiTextTrackDownloadCallback(private val apiTextTrack: ApiTextTrack) {

    /**
     * The path is fixed at construction, so repeated downloads of the same URL and format write to
     * the same file.
     */
    private val dest: File = File(DLManager.downloadDir, getFilename(apiTextTrack))

    init {
        apiTextTrack.downloadStatus = 1
        VimeoOTTApiClient.offlineContentApi.save(apiTextTrack)
    }

    fun onResponse(response: Response) {

        if (response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED) {

            var input: InputStream? = null
            var output: FileOutputStream? = null
            try {

                 input = try {
                    response.body()?.byteStream()
                } catch (e: Exception) {
                    enqueueForRetry()
                    return
                }

                val buff = ByteArray(1024 * 4)

                var downloaded: Long = 0
                // OkHttp reports -1 when the server sends no length, and then downloaded can never
                // match it.
                val target: Long? = response.body()?.contentLength()

                output = FileOutputStream(dest)

                // Copies in 4 KB chunks; a null stream reads as -1 and ends the loop at once.
                while (true) {
                    val bytesRead = input?.read(buff) ?: -1
                    if (bytesRead == -1) {
                        break
                    }

                    output.write(buff, 0, bytesRead)
                    downloaded += bytesRead.toLong()
                }

                output.flush()
                output.close()

                // Only marks the track as downloaded when the full content arrived
                if (target != null && downloaded == target) {

                    apiTextTrack.localUrl = dest.absolutePath
                    apiTextTrack.downloadStatus = 2
                    VimeoOTTApiClient.offlineContentApi.save(apiTextTrack)
                }

            } catch (ex: Exception) {
                enqueueForRetry()

            } finally {
                input?.close()
                output?.close()
            }

        } else {
            enqueueForRetry()
        }
    }

    @VisibleForTesting
    fun enqueueForRetry() {
        apiTextTrack.downloadStatus = 0
        VimeoOTTApiClient.offlineContentApi.save(apiTextTrack)
    }

    private fun getFilename(apiTextTrack: ApiTextTrack): String {

        return if (apiTextTrack.isVtt) {
            "${apiTextTrack.remoteUrl.hashCode()}.vtt"
        } else {
            "${apiTextTrack.remoteUrl.hashCode()}.srt"
        }
    }
}
