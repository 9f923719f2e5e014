/*
 * Tests small UI parts on one Robolectric activity: the sort dialog, list header titles,
 * ViewCutoutInsetListener's margin handling and UnpaidBillingApi. Delayed work is observed by
 * idling the main looper for a given number of milliseconds. That is how the dialog's delayed
 * close and the billing LiveData value are seen.
 */
package tv.vhx.ui

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.DisplayCutoutCompat
import androidx.core.view.WindowInsetsCompat
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.billing.UnpaidBillingApi
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.dialog.SortItemsDialogFactory.Ordering.*
import tv.vhx.ui.dialog.SortItemsDialogFactory.State
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader.*
import tv.vhx.util.ui.ViewCutoutInsetListener

@RunWith(RobolectricTestRunner::class)
class UiPartsTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * With a duration of 0, this runs only what is already due on the main looper.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun `sort dialog checks the selected option if listed, reports a tapped one and closes 200 ms later`() {
        val options = listOf(Default, ReleaseDate, Alphabetical)
        val picked = mutableListOf<Any>()
        // ReleaseDate is second in the options, so the checked position should be 1.
        val dialog = SortItemsDialogFactory.show(activity, State(ReleaseDate, options) { picked += it })
        val list = dialog.listView
        val adapter = list.adapter
        assertEquals(listOf("Default", "Date released", "Alphabetical (A-Z)"), List(adapter.count) { adapter.getItem(it) })
        assertEquals(1, list.checkedItemPosition)
        // Position 2 is Alphabetical, and the callback receives the Ordering, not its label.
        list.performItemClick(adapter.getView(2, null, list), 2, 2)
        assertEquals(listOf(Alphabetical), picked)
        // Still open after 100 ms but closed after 300 ms in total, which brackets the close
        // delay.
        idle(100)
        assertTrue(dialog.isShowing)
        idle(200)
        assertFalse(dialog.isShowing)

        // An ordering absent from the options leaves no item checked.
        assertEquals(-1, SortItemsDialogFactory.show(activity, State(ScheduledDate, options) {}).listView.checkedItemPosition)
    }

    @Test
    fun `headers show up next or past events for videos, the video count or title for collections`() {
        assertEquals("Up next", UpNextHeader.title)
        assertEquals("Up next", SimpleListHeader(Video()).title)
        // Being live alone still gives Up next; only a live video that also has a liveEventId
        // gives Past events.
        assertEquals("Up next", SimpleListHeader(Video().apply { isLiveVideo = true }).title)
        assertEquals("Past events", SimpleListHeader(Video().apply { isLiveVideo = true; liveEventId = 5 }).title)
        val collection = Collection(10, "Yoga", itemsCount = 3)
        // The sort header shows the item count, while the selection header shows the collection's
        // name.
        assertEquals("3 videos", SortListHeader(collection).title)
        assertEquals("Yoga", SelectionListHeader(ItemContext(collection), true).title)
    }

    @Test
    fun `a cutout over the view widens its margins by the safe insets, else the original margins come back`() {
        val view = View(activity)
        activity.setContentView(FrameLayout(activity).apply {
            addView(view, FrameLayout.LayoutParams(100, 50).apply { leftMargin = 16; rightMargin = 16 })
        })
        // Idling lets the content view attach, so the listener below reads the laid-out margins of
        // 16.
        idle()
        val asymmetric = ViewCutoutInsetListener(view)
        val symmetric = ViewCutoutInsetListener(view, useSymmetricMargins = true)
        fun insets(bounding: Rect?) = WindowInsetsCompat.Builder()
            .setDisplayCutout(bounding?.let { DisplayCutoutCompat(Rect(80, 0, 0, 0), listOf(it)) }).build()
        fun margins() = (view.layoutParams as FrameLayout.LayoutParams).run { leftMargin to rightMargin }
        // This rectangle is large enough to cover the view wherever it is laid out.
        val over = Rect(0, 0, 2000, 2000)
        asymmetric.onApplyWindowInsets(view, insets(over))
        // The left margin becomes 16 + 80 = 96, and the right stays 16 because the right inset is
        // 0.
        assertEquals(96 to 16, margins())
        // A bounding rect far below the view doesn't overlap it, so the original 16/16 margins
        // return.
        asymmetric.onApplyWindowInsets(view, insets(Rect(0, 5000, 10, 5010)))
        assertEquals(16 to 16, margins())
        symmetric.onApplyWindowInsets(view, insets(over))
        // In symmetric mode, the widened side is applied to both margins.
        assertEquals(96 to 96, margins())
        symmetric.onApplyWindowInsets(view, insets(null))
        assertEquals(16 to 16, margins())
    }

    @Test
    fun `unpaid billing offers no products, has no purchases and a purchase is not paid`() {
        val billing = UnpaidBillingApi()
        // The observers subscribe before any request, so no emission is missed.
        val subscriptions = billing.subscriptionPurchasesSubject.test()
        val inApps = billing.inAppPurchasesSubject.test()
        val purchases = billing.purchaseSubject.test()
        billing.requestSubscriptions()
        idle()
        assertEquals(emptySet<Any>(), billing.subscriptionsLiveData.value!!.products)
        billing.requestPurchases()
        subscriptions.assertValue(emptyList())
        inApps.assertValue(emptyList())
        billing.buy(activity, "sku", 1)
        // buy emits exactly one purchase, and it is marked as not purchased.
        assertFalse(purchases.values().single().purchased)
    }
}
