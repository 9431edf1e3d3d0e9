// Stand-in for Google Play Billing (billing service): purchases end USER_CANCELED unless a test calls testPay; only products a test adds exist.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingResult(val responseCode: Int)

class ProductDetails(val productId: String, val title: String, val description: String, val formattedPrice: String, val priceCurrencyCode: String)

class Purchase(val orderId: String, val productId: String, val purchaseToken: String, val purchaseState: Int, val obfuscatedProfileId: String?) {
    object PurchaseState { const val PURCHASED = 1 }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) }
fun interface BillingClientStateListener { fun onBillingSetupFinished(result: BillingResult) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, list: List<ProductDetails>) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, list: List<Purchase>) }

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode { const val OK = 0; const val USER_CANCELED = 1 }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }
        /**
         * Ignored here, and build does not require it; Play Billing's build throws unless pending
         * purchases were enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    /**
     * Always reports OK here; Play Billing can report a failed or unavailable connection.
     */
    fun startConnection(l: BillingClientStateListener) = post { l.onBillingSetupFinished(ok) }

    fun queryProductDetailsAsync(ids: List<String>, l: ProductDetailsResponseListener) =
        post { l.onProductDetailsResponse(ok, ids.mapNotNull(products::get)) }

    fun launchBillingFlow(activity: Activity, details: ProductDetails, obfuscatedProfileId: String?): BillingResult {
        post {
            if (paid.remove(details.productId)) {
                val p = Purchase("GPA.${++orders}", details.productId, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED, obfuscatedProfileId)
                owned += p
                listener.onPurchasesUpdated(ok, listOf(p))
            } else listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return ok
    }

    fun queryPurchasesAsync(l: PurchasesResponseListener) = post { l.onQueryPurchasesResponse(ok, owned.toList()) }

    /**
     * Gives no result callback here; Play Billing's consumeAsync reports the outcome to a
     * ConsumeResponseListener.
     */
    fun consumeAsync(purchaseToken: String) = post { owned.removeAll { it.purchaseToken == purchaseToken } }

    companion object {
        private val ok = BillingResult(BillingResponseCode.OK)
        private val products = mutableMapOf<String, ProductDetails>()
        private val owned = mutableListOf<Purchase>()
        private val paid = mutableSetOf<String>()
        private var orders = 0

        @JvmStatic fun newBuilder(context: Context) = Builder(context)

        /** Tests only: adds a product to the store's catalogue. */
        fun testAddProduct(p: ProductDetails) { products[p.productId] = p }

        /** Tests only: the next purchase of productId is paid. */
        fun testPay(productId: String) { paid += productId }

        private fun post(f: () -> Unit) { Handler(Looper.getMainLooper()).post(f) }
    }
}
