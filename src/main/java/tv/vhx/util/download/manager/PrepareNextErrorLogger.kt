/*
 * Writes errors from preparing the next download to the debug log, tagged as errors, without
 * rethrowing.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object PrepareNextErrorLogger : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] prepareNextVideoToDownload " + error)
    }

}
