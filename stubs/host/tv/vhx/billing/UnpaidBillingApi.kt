// Stand-in for the app store's billing service: nothing is for sale and nothing is paid; only a test's own call may set more.
package tv.vhx.billing

import android.app.Activity

class UnpaidBillingApi : BillingApi() {

    private var products = emptySet<BillingProduct>()
    private var purchases = emptyList<ReceiptData>()

    /** For a test's own use only. */
    fun setForTest(products: Set<BillingProduct>, purchases: List<ReceiptData>) {
        this.products = products
        this.purchases = purchases
    }

    override fun requestSubscriptions() = subscriptionsLiveData.postValue(SubscriptionsBillingProducts(products))

    override fun requestInApps(inAppIds: List<String>) = inAppsSubject.onNext(products.filter { it.sku in inAppIds }.toSet())

    override fun acknowledgePurchase(receiptData: ReceiptData) {}

    override fun buy(targetActivity: Activity, billingSku: String, productId: Long) =
        purchaseSubject.onNext(PurchaseResult(purchased = purchases.any { it.sku == billingSku }, data = purchases))

    override fun requestPurchases() {
        subscriptionPurchasesSubject.onNext(purchases)
        inAppPurchasesSubject.onNext(purchases)
    }
}
