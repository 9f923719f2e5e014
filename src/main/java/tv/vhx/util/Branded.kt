/*
 * Reads this build's app name, site id and progress bar color from resources, through the
 * application context.
 */
package tv.vhx.util

import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.VHXApplication

object Branded {

    val appNameShort: String
        get() = VHXApplication.getString(R.string.app_name)

    val siteId: Long
        get() = VHXApplication.context.resources.getInteger(R.integer.site_id).toLong()

    fun getProgressBarColor(): Int = ContextCompat.getColor(VHXApplication.context, R.color.progress_bar)
}
