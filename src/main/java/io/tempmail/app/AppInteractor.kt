/*
 * Keeps the shared ads flag, true at start, and turns it off once billing reports any purchased
 * in-app product.
 */
package io.tempmail.app

import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import io.tempmail.di.Dagger

class AppInteractor {
    val adsEnabled = MutableLiveData(true)
}

suspend fun loadPurchases(app: App) {
    val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
    // Pending purchases don't count; postValue lets this run off the main thread.
    if (app.billingClient.queryPurchasesAsync(params).purchasesList.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
        Dagger.appComponent.appInteractor().adsEnabled.postValue(false)
    }
}
