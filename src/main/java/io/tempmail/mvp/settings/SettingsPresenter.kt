/*
 * Relays the shared ads flag to the settings view and sends navigation to the shared router.
 */
package io.tempmail.mvp.settings

import androidx.lifecycle.Observer
import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.MvpView
import com.github.terrakok.cicerone.Screen
import io.tempmail.di.Dagger

class SettingsPresenter : MvpPresenter<SettingsView>() {

    val prefs = Dagger.appComponent.providePreferencesRepository()
    private val adsEnabled = Dagger.appComponent.appInteractor().adsEnabled
    private val adsObserver = Observer<Boolean> { viewState.changeAdsVisibility(it) }

    /**
     * observeForever ignores lifecycles: the current value arrives at once, then every change
     * until onDestroy removes the observer.
     */
    override fun onFirstViewAttach() = adsEnabled.observeForever(adsObserver)

    override fun onDestroy() = adsEnabled.removeObserver(adsObserver)

    fun navigateTo(screen: Screen) = Dagger.appComponent.cicerone().router.navigateTo(screen)
}

interface SettingsView : MvpView {
    fun changeAdsVisibility(visible: Boolean)
}
