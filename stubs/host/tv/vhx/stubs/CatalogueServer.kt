// Stands in for the site API server and file host, serving everything from a catalogue folder.
package tv.vhx.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Catalogue layout: `{id}.json` is a video (`{base}` in it becomes [baseUrl]), `{id}.<ext>` its media
 * file (any extension but json, vtt, srt, png), `{id}.<label>.vtt|srt` its text tracks; every file is
 * served under `media/`. [bytesPerSecond] > 0 throttles media bodies.
 */
class CatalogueServer(private val catalogue: File, private val bytesPerSecond: Long = 0) {

    private val server = MockWebServer()

    val baseUrl: String
        get() = "http://127.0.0.1:${server.port}/"

    fun start(): CatalogueServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Stops the server; a connection still draining is left to close by itself. */
    fun shutdown() {
        try {
            server.shutdown()
        } catch (e: java.io.IOException) {
        }
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?').removePrefix("/")
        val method = request.method
        if (method == "GET") {
            Regex("videos/(\\d+)(/download|/text_tracks)?").matchEntire(path)?.let { match ->
                val id = match.groupValues[1]
                return when (match.groupValues[2]) {
                    "" -> videoJson(id)?.let { json(it) }
                    "/download" -> download(id)
                    else -> textTracks(id)
                } ?: notFound()
            }
        }
        if ((method == "GET" || method == "HEAD") && path.startsWith("media/")) {
            return media(path.removePrefix("media/"), request.getHeader("Range"), method == "HEAD")
        }
        return notFound()
    }

    private fun videoJson(id: String): String? =
        File(catalogue, "$id.json").takeIf { it.isFile }?.readText()?.replace("{base}", baseUrl)

    private fun download(id: String): MockResponse? {
        val video = JsonParser.parseString(videoJson(id) ?: return null).asJsonObject
        val mediaFile = filesOf(id).firstOrNull { it.extension !in setOf("json", "vtt", "srt", "png") }
            ?: return null
        val license = video.get("license_url")
        val body = JsonObject()
        body.addProperty("url", "${baseUrl}media/${mediaFile.name}")
        body.add("license_url", if (license != null && license.isJsonPrimitive && license.asJsonPrimitive.isString) license else JsonNull.INSTANCE)
        return json(body.toString())
    }

    private fun textTracks(id: String): MockResponse? {
        videoJson(id) ?: return null
        val tracks = JsonArray()
        filesOf(id).filter { it.name.count { c -> c == '.' } >= 2 && it.extension in setOf("vtt", "srt") }.forEach {
            val track = JsonObject()
            track.addProperty("url", "${baseUrl}media/${it.name}")
            track.addProperty("format", it.extension)
            track.addProperty("video_id", id.toLong())
            tracks.add(track)
        }
        return json(tracks.toString())
    }

    private fun filesOf(id: String): List<File> =
        catalogue.listFiles { f -> f.isFile && f.name.startsWith("$id.") }.orEmpty().sortedBy { it.name }

    private fun media(name: String, range: String?, head: Boolean): MockResponse {
        val file = File(catalogue, name)
        if (name.isEmpty() || '/' in name || ".." in name || !file.isFile) return notFound()
        val bytes = file.readBytes()
        // Only the open-ended form bytes=N- is read: a closed range such as bytes=0-99, or a
        // suffix range, is ignored and the whole file comes back with 200. A server that supports
        // byte ranges would answer 206 with just that slice.
        val start = range?.let { Regex("bytes=(\\d+)-").matchEntire(it.trim()) }?.groupValues?.get(1)?.toLongOrNull()
        val response = MockResponse().setHeader("Accept-Ranges", "bytes")
            .setHeader("Content-Type", contentType(file.extension))
        val from = when {
            start == null -> 0
            start >= bytes.size -> return response.setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
            else -> {
                response.setResponseCode(206).setHeader("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
                start.toInt()
            }
        }
        if (head) return response.setHeader("Content-Length", bytes.size - from)
        response.setBody(Buffer().write(bytes, from, bytes.size - from))
        if (bytesPerSecond > 0) response.throttleBody(maxOf(1, bytesPerSecond / 10), 100, TimeUnit.MILLISECONDS)
        return response
    }

    private fun contentType(extension: String) = when (extension) {
        "png" -> "image/png"
        "vtt" -> "text/vtt"
        "srt" -> "application/x-subrip"
        else -> "application/octet-stream"
    }

    private fun json(body: String) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    private fun notFound() = MockResponse().setResponseCode(404)
}
