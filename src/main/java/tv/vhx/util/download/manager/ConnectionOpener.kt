/*
 * Opens a connection for a URL and connects it before returning, so connection failures are thrown
 * here rather than at the first read.
 */
package tv.vhx.util.download.manager

import java.net.URL
import java.net.URLConnection

internal object ConnectionOpener : Function1<URL, URLConnection> {

    override fun invoke(downloadURL: URL): URLConnection {
        val urlConnection = downloadURL.openConnection()
        urlConnection.connect()
        return urlConnection
    }
}
