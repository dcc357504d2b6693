/*
 * On first attach, fetches the push token, then registers the device with the API by its Android
 * id and that token, and tells the view when done. Work runs on the main thread in a scope
 * cancelled when the presenter is destroyed.
 */
package io.tempmail.mvp.root

import android.provider.Settings
import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.MvpView
import com.google.firebase.messaging.FirebaseMessaging
import io.tempmail.data.model.request.RegisterDeviceModelOut
import io.tempmail.di.Dagger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

class RootPresenter : MvpPresenter<RootView>() {

    val prefs = Dagger.appComponent.providePreferencesRepository()
    private val scope = MainScope()

    override fun onFirstViewAttach() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            scope.launch {
                try {
                    val deviceId = Settings.Secure.getString(Dagger.appComponent.context().contentResolver, Settings.Secure.ANDROID_ID)
                    Dagger.appComponent.api().registerDevice(RegisterDeviceModelOut(deviceId, token))
                } catch (e: Exception) {
                    Timber.tag("RootPresenter").e(e, "Device registration failed")
                }
                // Runs after a logged failure too, so the view goes on whether or not registration
                // worked.
                viewState.onRegisterComplete()
            }
        }
    }

    override fun onDestroy() = scope.cancel()
}

interface RootView : MvpView {
    fun onRegisterComplete()
}
