/*
 * Robolectric tests that run the whole app on stubbed billing, messaging and crash logging,
 * checking prefs, the shared ads flag, stored logs and what a local API server received. Tests set
 * purchases and prefs before launching a screen, because its start reads them, then use waitFor to
 * let main-thread and background work finish.
 */
package io.tempmail

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState.PENDING
import com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.tempmail.app.App
import io.tempmail.di.Dagger
import io.tempmail.mvp.root.RootActivity
import io.tempmail.mvp.settings.SettingsFragment
import io.tempmail.server.ApiServer
import io.tempmail.utils.language.Language
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog
import timber.log.Timber
import java.io.File
import java.net.URI
import java.util.Locale

/** App starts once a test asks for it, after the device gets its Android id. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppTest {

    val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Reading app first makes Robolectric start the lazy application before Dagger.appComponent is
     * used; as getters they reread it, so they follow a rebuilt component.
     */
    val prefs get() = app.let { Dagger.appComponent.providePreferencesRepository() }
    val adsEnabled get() = app.let { Dagger.appComponent.appInteractor().adsEnabled }

    @Before
    fun giveAndroidId() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "android-id")
    }

    /**
     * The stub server binds localhost on the api_url port, so registration reaches it only when
     * that URL points at this machine.
     */
    fun startServer() = ApiServer(URI(app.getString(R.string.api_url)).port)

    fun launchRoot() = Robolectric.buildActivity(RootActivity::class.java).setup()

    fun launchMain() = launchRoot().also { waitFor { it.get().view(R.id.settingVersionTV) != null } }

    fun adFree(state: Int, acknowledged: Boolean) = Purchase(listOf("ad_free"), "token", state, acknowledged)

    fun FragmentActivity.view(id: Int): View? = findViewById(id)

    /**
     * Each of up to 200 rounds runs queued main-looper tasks, checks, then sleeps 25 ms for
     * background work; a condition never met fails after about 5 s plus idle time.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("The condition was not met in time")
    }
}

class AppStartTest : AppTest() {

    @Test
    fun startSetsUpChannelLoggingLanguageAndPurchases() {
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("temp-mail-channel-id"))
        val error = RuntimeException()
        Timber.e(error)
        assertTrue(error in FirebaseCrashlytics.exceptions)
        // Each case sets the device locale and stored language, reruns onCreate and checks the
        // stored result: device ru gives RUSSIAN, unsupported fr falls back to ENGLISH, and a
        // stored RUSSIAN outlasts a fr device.
        for ((locale, stored, expected) in listOf(Triple("ru", null, "RUSSIAN"), Triple("fr", null, "ENGLISH"), Triple("fr", Language.RUSSIAN, "RUSSIAN"))) {
            Locale.setDefault(Locale(locale))
            prefs.lang = stored
            app.onCreate()
            assertEquals(expected, prefs.lang.name)
        }
        // Awaited rather than asserted, as the flag may change after fetchPurchases returns.
        app.billingClient.purchases += adFree(PURCHASED, true)
        app.fetchPurchases()
        waitFor { adsEnabled.value == false }
    }
}

class RootActivityTest : AppTest() {

    @Test
    fun registersDeviceThenShowsSettingsInTabBar() {
        // Started before launch so registration can reach it; devices keeps what arrived after
        // stop.
        val server = startServer()
        val activity = launchMain().get()
        server.stop()
        val device = server.devices.getValue("android-id")
        assertEquals(listOf("Android", "35", "3.8-GS"), listOf("os", "os_version", "app_version").map { device[it].asString })
        // The container fragment must hold exactly one child, a SettingsFragment; single throws on
        // none or several.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.fragments.single() is SettingsFragment)
    }

    @Test
    fun asksNotificationPermissionAndLogsTheAnswer() {
        val activity = launchRoot().get()
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        // Answers granted (0), denied (-1) and empty, as a cancelled request gives; only granted
        // should log is granted.
        for ((answer, log) in listOf(intArrayOf(0) to "is", intArrayOf(-1) to "is not", intArrayOf() to "is not")) {
            activity.onRequestPermissionsResult(1001, arrayOf(POST_NOTIFICATIONS), answer)
            assertEquals("Notification permission $log granted", FirebaseCrashlytics.logs.last())
        }
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertNull(shadowOf(launchRoot().get()).lastRequestedPermission)
    }
}

class SettingsFragmentTest : AppTest() {

    @Test
    fun languagePickStoresItAndRecreatesInThatLanguage() {
        val controller = launchMain()
        for (pick in Language.values()) {
            val activity = controller.get()
            activity.view(R.id.settingLanguageItem)!!.performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick.ordinal)
            waitFor { prefs.lang == pick }
            // Only the English pick may keep the same activity; the Russian pick must recreate it,
            // so get returns a new one.
            assertEquals(pick == Language.ENGLISH, controller.get() === activity)
        }
        val shown = controller.get()
        assertEquals("Русский" to "Язык", (shown.view(R.id.settingLanguageTV) as TextView).text to shown.getString(R.string.settings_item_language))
    }

    @Test
    fun itemsShowAndStoreChoicesAndOpenIntents() {
        prefs.setIsAnalyticsEnabled(false)
        val activity = launchMain().get()
        val switch = activity.view(R.id.settingCollectDataSwitch) as Switch
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(prefs.getIsAnalyticsEnabled())
        assertEquals("3.8-GS", (activity.view(R.id.settingVersionTV) as TextView).text)
        // Each item should start an intent carrying exactly this data.
        for ((id, uri) in listOf(R.id.settingVisitItem to "https://homepage.example", R.id.settingWriteItem to "mailto:support@homepage.example")) {
            activity.view(id)!!.performClick()
            assertEquals(uri, shadowOf(app).nextStartedActivity.dataString)
        }
        // LiveData delivers to observers synchronously here, so the row should be hidden right
        // away.
        adsEnabled.value = false
        assertFalse(activity.view(R.id.settingRemoveAdsItem)!!.isShown)
    }

    @Test
    fun debugResetRestoresDefaultsAndRecreates() {
        prefs.setIsAnalyticsEnabled(false)
        prefs.lastEmailModel = "a@homepage.example"
        val controller = launchMain()
        val activity = controller.get()
        prefs.lang = Language.RUSSIAN
        activity.view(R.id.settingVersionTV)!!.performLongClick()
        waitFor { controller.get() !== activity }
        // The long click should turn analytics back on, clear the last email and store ENGLISH,
        // not merely drop the language.
        assertEquals(listOf(true, null, Language.ENGLISH), listOf(prefs.getIsAnalyticsEnabled(), prefs.lastEmailModel, prefs.lang))
    }
}

class AdsRemoveFragmentTest : AppTest() {

    private val backStack = mutableListOf<Int>()

    /** Opens it from settings: backStack is [1] while it shows, [1, 0] once it exits. */
    private fun openAdsRemoval() = launchMain().get().apply {
        backStack.clear()
        supportFragmentManager.addOnBackStackChangedListener { backStack += supportFragmentManager.backStackEntryCount }
        view(R.id.settingRemoveAdsItem)!!.performClick()
    }

    @Test
    fun showsPriceThenBillingFlowAnswersUnpaidOrPaid() {
        val activity = openAdsRemoval()
        // The loader should hide once details load; the stub always prices ad_free at $1.99.
        waitFor { activity.view(R.id.loader)?.isShown == false }
        assertEquals("$1.99", (activity.view(R.id.adsPurchaseCost) as TextView).text)
        // No stored purchase, so the stub would answer USER_CANCELED and the flag must stay on.
        activity.view(R.id.adsPurchaseButton)!!.performClick()
        assertEquals(true, adsEnabled.value)
        app.billingClient.purchases += adFree(PURCHASED, false)
        // Now the flow returns the unacknowledged purchase: the flag goes off while the screen
        // stays, leaving the back stack at [1].
        activity.view(R.id.adsPurchaseButton)!!.performClick()
        waitFor { adsEnabled.value == false && backStack == listOf(1) }
    }

    @Test
    fun storedPurchaseCloseAndDisconnectedBillingExit() {
        // PURCHASED unacknowledged should end with the flag off and the purchase acknowledged,
        // PURCHASED acknowledged the same, PENDING with the flag on and nothing acknowledged;
        // every case must close the screen.
        for ((state, acknowledged) in listOf(PURCHASED to false, PURCHASED to true, PENDING to false)) {
            val purchase = adFree(state, acknowledged)
            app.billingClient.purchases.apply { clear(); add(purchase) }
            adsEnabled.value = true
            openAdsRemoval()
            waitFor { backStack == listOf(1, 0) }
            assertEquals(listOf(state != PURCHASED, state == PURCHASED), listOf(adsEnabled.value, purchase.isAcknowledged))
        }
        app.billingClient.purchases.clear()
        val activity = openAdsRemoval()
        // Retries until the close button exists and has a listener, as performClick returns true
        // only then.
        waitFor { activity.view(R.id.closeButton)?.performClick() == true }
        waitFor { backStack == listOf(1, 0) }
        // A new stub client starts disconnected, so its results report SERVICE_DISCONNECTED until
        // startConnection; the screen should exit then too.
        app.billingClient = BillingClient.newBuilder(app).setListener { _, _ -> }.build()
        openAdsRemoval()
        waitFor { backStack == listOf(1, 0) }
    }
}

/** The start, as the README says. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        val server = startServer()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(RootActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(RootActivity::class.java, intent).setup().get()
        waitFor { activity.view(R.id.settingVersionTV) != null }
        server.stop()
        fun texts(view: View): List<CharSequence> =
            if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull((view as? TextView)?.text)
        val screen = activity.window.decorView
        println("Main screen: " + texts(screen).joinToString(" | "))
        // Native graphics mode makes draw paint real pixels; createBitmap throws if the decor view
        // has no size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // Fails unless the target folder exists.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
