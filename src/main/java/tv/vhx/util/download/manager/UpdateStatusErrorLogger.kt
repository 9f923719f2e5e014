/*
 * Debug-logs errors raised while updating a download status through the given manager, with the
 * throwable attached.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal class UpdateStatusErrorLogger(private val manager: DLManager) : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        manager.debugLog("[ERROR] - Error while updating status", error)
    }

}
