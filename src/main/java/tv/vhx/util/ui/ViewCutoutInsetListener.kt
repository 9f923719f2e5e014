/*
 * Each time window insets are applied, the listener recomputes the view's left and right margins
 * from the margins captured at construction. It adds the display cutout's safe insets only when
 * the view's visible on-screen area overlaps a cutout bounding rect, so repeated inset passes
 * never stack.
 */
package tv.vhx.util.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.view.DisplayCutoutCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import tv.vhx.extension.setMargins
import kotlin.math.max

/**
 * Adds the display cutout's safe insets to the view's horizontal margins
 * when the view overlaps one of the cutout's bounding rects.
 */
class ViewCutoutInsetListener(view: View, private val useSymmetricMargins: Boolean = false) : OnApplyWindowInsetsListener {
    private val rect: Rect = Rect()
    /**
     * Base margins are read once at construction. They fall back to 0 when the layout params carry
     * no margins.
     */
    private val defaultMarginLeft = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
    private val defaultMarginRight = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0

    private fun applyCutoutInset(view: View, cutout: DisplayCutoutCompat?) {
        var marginLeft = defaultMarginLeft
        var marginRight = defaultMarginRight
        if (cutout != null) {
            // The view's visible area is taken in window-global coordinates so it can be compared
            // with the cutout rects.
            view.getGlobalVisibleRect(rect)
            val boundingRects = cutout.boundingRects
            if (boundingRects.any { it.intersect(rect) }) {
                if (useSymmetricMargins) {
                    // With default margins 8/8 and safe insets 40/0, both sides become 48, which
                    // keeps the view centred.
                    marginLeft = max(defaultMarginLeft + cutout.safeInsetLeft, defaultMarginRight + cutout.safeInsetRight)
                    marginRight = marginLeft
                } else {
                    marginLeft = defaultMarginLeft + cutout.safeInsetLeft
                    marginRight = defaultMarginRight + cutout.safeInsetRight
                }
            }
        }

        // This also runs when there is no cutout or no overlap, restoring the base margins after
        // an earlier pass added insets.
        view.setMargins(left = marginLeft, right = marginRight)
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        applyCutoutInset(view, insets.displayCutout)
        // The insets are passed on unconsumed.
        return insets
    }
}
