/*
 * Runs the app's startup work in a fixed order and owns the billing client that other screens use.
 * First it tags Sentry reports with the device's Android ID, initializes Firebase and builds the
 * Dagger components. The Dagger components must exist before the purchase listener or the
 * preferences lookup read Dagger.appComponent. Next it creates the notification channel, builds
 * the billing client and starts connecting it. Purchases are fetched only after that connection
 * succeeds. Under Espresso it stops there, so the default-language choice and the Crashlytics
 * logging tree are skipped.
 */
package io.tempmail.app

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.provider.Settings
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.firebase.FirebaseApp
import io.sentry.Sentry
import io.sentry.protocol.User
import io.tempmail.di.Dagger
import io.tempmail.utils.language.Language
import io.tempmail.utils.logs.CrashlyticsTree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Locale

class App : Application() {

    lateinit var billingClient: BillingClient

    /**
     * Only the first purchase in the update is checked, and only the PURCHASED state changes
     * anything: ads are switched off by posting false. Error codes, a null list and PENDING
     * purchases leave adsEnabled as it is.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            val purchase = purchases.firstOrNull()
            if (purchase != null) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    Dagger.appComponent.appInteractor().adsEnabled.postValue(false)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Set userId for sending crashes report to Sentry
        val user = User().apply { id = getAndroidId() }
        Sentry.setUser(user)

        // Initialize Firebase instance
        FirebaseApp.initializeApp(applicationContext)

        // Build Dagger components
        Dagger.buildComponents(applicationContext)

        // Create notification channel for app notifications
        createNotificationChannel()

        // With pending purchases enabled, a purchase that completes later first reaches the
        // listener as PENDING, which it ignores.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // Connecting is asynchronous, so fetchPurchases runs only once setup reports OK. If setup
        // fails or the service disconnects, nothing here reconnects.
        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    fetchPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })

        // Skip the rest of the setup when running under Espresso tests
        if (isRunningTest()) {
            return
        }

        // Set current locale for application
        val preferences = Dagger.appComponent.providePreferencesRepository()
        // Runs only when no language is stored, so a choice the user already made is kept. For
        // example, a default locale of fr-CA has the language "fr". It matches a Language whose
        // code yields "fr" whatever the region; with no match, ENGLISH is stored.
        if (preferences.getLang() == null) {
            val currentLocale = Locale.getDefault()
            val supportedLocale = Language.values().firstOrNull {
                Locale(it.code).language == currentLocale.language
            }
            preferences.setLang(supportedLocale ?: Language.ENGLISH)
        }

        // Plant Crashlytics into Timber
        Timber.plant(CrashlyticsTree())
    }

    /**
     * Channels exist only from API 26 (O), so older devices skip this completely.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel
            val name = "TEMP-MAIL"
            val channelId = "temp-mail-channel-id"
            val descriptionText = "Temp mail notification"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(channelId, name, importance)
            mChannel.description = descriptionText
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Each call starts a new coroutine that runs loadPurchases on the IO dispatcher, so the caller
     * is never blocked.
     */
    fun fetchPurchases() {
        MainScope().launch {
            withContext(Dispatchers.IO) {
                loadPurchases(this@App)
            }
        }
    }

    /**
     * On Android 8 and later, ANDROID_ID differs per app signing key and per user. It is used here
     * only as the Sentry user id.
     */
    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String =
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Returns true only when the Espresso class can be loaded, that is, when the test library is
     * on the classpath.
     */
    private fun isRunningTest(): Boolean {
        return try {
            Class.forName("androidx.test.espresso.Espresso")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

}
