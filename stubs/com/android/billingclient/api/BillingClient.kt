// Stand-in for Google Play Billing, which needs the Play Store: a store that answers unpaid. It sells
// ad_free and holds no purchase unless a test puts one into `purchases`. Its classes are their own builders.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor() {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    private var listener = PurchasesUpdatedListener { _, _ -> }
    val purchases = mutableListOf<Purchase>()
    internal var connected = false

    internal fun result() = BillingResult(if (connected) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    /**
     * Connects synchronously and never reports a disconnect, unlike the real client.
     */
    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        listener.onBillingSetupFinished(result())
    }

    /**
     * No purchase screen: stored purchases of the requested products count as bought at once; none
     * gives USER_CANCELED.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val bought = purchases.filter { purchase -> params.products.any { it.productId in purchase.products } }
        if (bought.isEmpty()) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        else listener.onPurchasesUpdated(result(), bought)
        return result()
    }

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    /**
     * Ignored; the real build throws unless pending purchases are enabled.
     */
    fun enablePendingPurchases() = this
    fun build() = this

    companion object { fun newBuilder(context: Context) = BillingClient() }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

data class BillingResult(val responseCode: Int, val debugMessage: String = "")

data class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int, var isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

data class ProductDetails(val productId: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    data class OneTimePurchaseOfferDetails(val formattedPrice: String)
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class QueryPurchasesParams {
    fun setProductType(productType: String) = this
    fun build() = this

    companion object { fun newBuilder() = QueryPurchasesParams() }
}

class QueryProductDetailsParams {
    internal var ids = listOf<String>()
    fun setProductList(productList: List<Product>) = apply { ids = productList.map { it.id } }
    fun build() = this

    class Product {
        internal var id = ""
        fun setProductId(productId: String) = apply { id = productId }
        fun setProductType(productType: String) = this
        fun build() = this

        companion object { fun newBuilder() = Product() }
    }

    companion object { fun newBuilder() = QueryProductDetailsParams() }
}

class AcknowledgePurchaseParams {
    internal var token = ""
    fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
    fun build() = this

    companion object { fun newBuilder() = AcknowledgePurchaseParams() }
}

class BillingFlowParams {
    internal var products = listOf<ProductDetails>()
    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { products = list.map { it.product!! } }
    fun build() = this

    class ProductDetailsParams {
        internal var product: ProductDetails? = null
        fun setProductDetails(productDetails: ProductDetails) = apply { product = productDetails }
        fun build() = this

        companion object { fun newBuilder() = ProductDetailsParams() }
    }

    companion object { fun newBuilder() = BillingFlowParams() }
}

/**
 * Ignores the product type and returns every stored purchase.
 */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) =
    PurchasesResult(result(), if (connected) purchases.toList() else listOf())

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) =
    ProductDetailsResult(result(), listOf(ProductDetails("ad_free", ProductDetails.OneTimePurchaseOfferDetails("$1.99"))).filter { it.productId in params.ids })

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams) = result().also {
    // Mutates the stored Purchase; a real Purchase never changes, so acknowledgement shows only
    // after a new query.
    if (connected) purchases.filter { it.purchaseToken == params.token }.forEach { it.isAcknowledged = true }
}
