/*
 * Defines the shared surface of a billing backend. Subclasses run product and purchase queries and
 * publish the results through the LiveData and subjects, which other code in the module observes.
 */
package tv.vhx.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference

abstract class BillingApi {

    /**
     * LiveData keeps the latest subscriptions for late observers. The PublishSubjects below emit
     * only to current subscribers, so observers must subscribe before a request is made.
     */
    internal val subscriptionsLiveData = MutableLiveData<SubscriptionsBillingProducts>()
    internal val subscriptionPurchasesSubject = PublishSubject.create<List<ReceiptData>>()
    internal val inAppsSubject = PublishSubject.create<Set<BillingProduct>>()
    internal val inAppPurchasesSubject = PublishSubject.create<List<ReceiptData>>()
    internal val purchaseSubject = PublishSubject.create<PurchaseResult<List<ReceiptData>>>()

    /**
     * Held weakly so it does not keep a Context alive. It is empty until assigned.
     */
    var targetContextRef: WeakReference<Context> = WeakReference(null)
    abstract fun requestSubscriptions()

    abstract fun requestInApps(inAppIds: List<String>)

    abstract fun acknowledgePurchase(receiptData: ReceiptData)

    internal abstract fun buy(targetActivity: Activity, billingSku: String, productId: Long)

    /**
     * These hooks do nothing by default, so subclasses override only the ones they need.
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    open fun requestPurchases() {
    }

    open fun clear() {
    }
}
