/*
 * Plain data holders for billing products, purchase receipts and purchase results.
 */
package tv.vhx.billing

data class BillingProduct(val sku: String, val price: String?)

data class SubscriptionsBillingProducts(val products: Set<BillingProduct>)

data class ReceiptData(val sku: String, val purchaseToken: String)

data class PurchaseResult<T>(val purchased: Boolean, val data: T)
