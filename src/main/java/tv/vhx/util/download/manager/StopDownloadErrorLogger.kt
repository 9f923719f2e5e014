/*
 * Debug-logs errors raised while stopping a download through the given manager, passing the
 * throwable along with the message.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal class StopDownloadErrorLogger(private val manager: DLManager) : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        manager.debugLog("[ERROR] - Error while stopping a download", error)
    }

}
