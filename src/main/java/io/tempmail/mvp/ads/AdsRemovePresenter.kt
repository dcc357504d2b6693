/*
 * Clears the shared ads flag after a purchase; setValue must be called on the main thread.
 */
package io.tempmail.mvp.ads

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.MvpView
import io.tempmail.di.Dagger

class AdsRemovePresenter : MvpPresenter<AdsRemoveView>() {

    fun successfulPurchase() {
        Dagger.appComponent.appInteractor().adsEnabled.value = false
    }
}

interface AdsRemoveView : MvpView
