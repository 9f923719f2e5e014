/*
 * Resolves a theme attribute to its color, following references; an unresolved attribute returns
 * 0.
 */
package tv.vhx.util.ui.theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

object ThemeManager {

    fun getAttributeColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}
