/*
 * Reports each download-state error it receives to analytics as a logged exception.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.analytics.AnalyticsClient

internal object DownloadStateErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = AnalyticsClient.logException(error)
}
