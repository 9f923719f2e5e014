/*
 * Classifies the device from its configuration: TV by UI mode first, then tablet when the smallest
 * width is at least 600dp, so a 599dp device is a phone.
 */
package tv.vhx.util

import android.content.res.Configuration
import tv.vhx.VHXApplication

object Device {

    enum class Type { PHONE, TABLET, TV }

    fun getType(): Type {
        val configuration = VHXApplication.context.resources.configuration
        return when {
            configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
            configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
            else -> Type.PHONE
        }
    }

    fun isMobile(): Boolean = getType() != Type.TV
}
