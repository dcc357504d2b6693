/*
 * Shows the screen for removing ads with the one-time in-app product "ad_free". Each time the
 * screen resumes, it asks the App's billing client for existing in-app purchases. If the first one
 * is PURCHASED, it is acknowledged when needed, success goes to the presenter and the screen
 * closes. Otherwise the product's details are loaded, the price is shown and the button starts
 * Play's purchase flow. That flow reports its result to App's purchasesUpdatedListener rather than
 * here, and the next resume runs the same check again.
 */
package io.tempmail.mvp.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import io.tempmail.app.App
import io.tempmail.databinding.FragmentAdsRemoveBinding
import io.tempmail.mvp.base.mvp.BaseMvpFragment
import kotlinx.coroutines.launch
import timber.log.Timber

class AdsRemoveFragment : BaseMvpFragment<AdsRemoveView, AdsRemovePresenter>(), AdsRemoveView {

    @InjectPresenter
    override lateinit var presenter: AdsRemovePresenter

    /**
     * Backing field for the view binding; the binding getter throws if it is used before
     * onCreateView has set this.
     */
    private var _binding: FragmentAdsRemoveBinding? = null
    private val binding get() = _binding!!

    @ProvidePresenter
    fun providePresenter(): AdsRemovePresenter = AdsRemovePresenter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAdsRemoveBinding.inflate(inflater, container, false)

        binding.closeButton.setOnClickListener {
            router.exit()
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()

        binding.loader.visibility = View.VISIBLE

        // If the application is not App, the cast gives null and none of the billing work below
        // runs.
        val app = context?.applicationContext as? App

        app?.let {

            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

            // Tied to the view's lifecycle, so the suspending billing calls are cancelled when the
            // view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                val queryResult = app.billingClient.queryPurchasesAsync(queryPurchasesParams)

                // Any failed query, for example while the client is not connected, closes the
                // screen.
                if (queryResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    router.exit()
                    return@launch
                }

                // Only the first returned purchase counts. A purchase in any other state, such as
                // PENDING, is logged and the screen closes.
                if (queryResult.purchasesList.isNotEmpty()) {
                    val purchase = queryResult.purchasesList.first()
                    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                        Timber.tag("AdsRemoveFragment").e("We have purchase in wrong state. $purchase")
                        router.exit()
                        return@launch
                    } else {
                        // A purchase that is already acknowledged is reported as a success without
                        // calling acknowledge again.
                        if (purchase.isAcknowledged) {
                            Timber.tag("AdsRemoveFragment").d("We already have acknowledged purchase")
                            presenter.successfulPurchase()
                            router.exit()
                        } else {
                            // Play refunds purchases that are not acknowledged within three days,
                            // so an owned but unacknowledged purchase is acknowledged here.
                            val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()

                            val acknowledgeResult = app.billingClient.acknowledgePurchase(acknowledgeParams)

                            // When acknowledging fails, success is not reported. The purchase
                            // stays unacknowledged, so the next resume tries again.
                            if (acknowledgeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                presenter.successfulPurchase()
                                router.exit()
                            } else {
                                Timber.tag("AdsRemoveFragment").e("We have some problems with purchase acknowledge. ${acknowledgeResult.responseCode} ${acknowledgeResult.debugMessage}")
                                router.exit()
                            }
                        }

                    }
                } else {
                    // No purchase exists yet, so the details of the single product "ad_free" are
                    // fetched to offer it.
                    val productList = listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("ad_free")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build())

                    val queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder()
                    queryProductDetailsParamsBuilder.setProductList(productList)
                    val params = queryProductDetailsParamsBuilder.build()

                    val productDetailsResult = app.billingClient.queryProductDetails(params)

                    // On failure this returns without closing the screen, and the loader is still
                    // visible because it is hidden only on the success path.
                    if (productDetailsResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK
                        || productDetailsResult.productDetailsList.isNullOrEmpty()) {
                        Timber.tag("AdsRemoveFragment").e("Can't receive product details. $productDetailsResult")
                        return@launch
                    }

                    val productDetails = productDetailsResult.productDetailsList!!.first()
                    binding.adsPurchaseCost.text = productDetails.oneTimePurchaseOfferDetails?.formattedPrice.toString()

                    // The handler keeps productDetails. launchBillingFlow only opens Play's
                    // purchase UI and returns right away, and the purchase result arrives at App's
                    // listener.
                    binding.adsPurchaseButton.setOnClickListener {
                        val productDetailsParamsList = listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build())

                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()

                        val billingResult = app.billingClient.launchBillingFlow(requireActivity(), billingFlowParams)

                        // Only a failed launch closes the screen; after a successful launch it
                        // stays open behind the purchase UI.
                        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            router.exit()
                        }
                    }

                    // The loader is hidden only after the price and the button handler are set, so
                    // the offer never appears half-ready.
                    binding.loader.visibility = View.GONE
                }

            }
        }
    }

}
