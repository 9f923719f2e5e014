/*
 * Reports every error it receives to AnalyticsClient as a logged exception, without rethrowing it.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.analytics.AnalyticsClient

internal object ContentManagerErrorLogger : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        AnalyticsClient.logException(error)
    }

}
