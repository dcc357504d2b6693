/*
 * Hosts the app's navigation container and sets up app-wide services when created. On creation it
 * applies the stored analytics opt-in, picks the window style, inflates the layout, starts the ads
 * SDK and, on Android 13 and later, asks for notification permission. The inherited navigator is
 * attached only between onResumeFragments and onPause, so router commands reach it only while the
 * activity is resumed. When the presenter reports registration complete through RootView, the
 * screen switches to the tab bar.
 */
package io.tempmail.mvp.root

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.arellomobile.mvp.presenter.InjectPresenter
import com.github.terrakok.cicerone.Replace
import com.github.terrakok.cicerone.Router
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics

import io.tempmail.R
import io.tempmail.mvp.base.BaseActivity
import io.tempmail.utils.navigation.MainNavigator
import io.tempmail.utils.navigation.RouterProvider
import io.tempmail.utils.navigation.Screens

import np.Loader
import np.Protection

import timber.log.Timber

class RootActivity : BaseActivity(), RouterProvider, RootView {

    @InjectPresenter
    lateinit var presenter: RootPresenter

    /**
     * Id of the view in activity_root that is used as the screen container.
     */
    override fun getContainerId() = R.id.container

    override fun onCreate(savedInstanceState: Bundle?) {
        Protection.attach(this)
        Loader.show()

        super.onCreate(savedInstanceState)

        // Applies the saved opt-in on every launch, so the choice made with the settings switch
        // holds across restarts.
        FirebaseAnalytics.getInstance(this)
            .setAnalyticsCollectionEnabled(presenter.prefs.getIsAnalyticsEnabled())

        // Fullscreen with drawing into the short-edge cutout applies only when Espresso is present
        // and the API level is 30 or higher. Otherwise AppTheme is set before setContentView, so
        // the layout inflates with that theme.
        if (isRunningTest() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )

            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_root)

        MobileAds.initialize(this)

        // POST_NOTIFICATIONS exists only from API 33. On older versions nothing is requested. The
        // answer comes back to onRequestPermissionsResult with code 1001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST_CODE
            )
        }
    }


    override fun onResumeFragments() {
        super.onResumeFragments()
        // Cicerone buffers commands while no navigator is set and replays them once one is
        // attached here.
        navigator?.let { navigatorHolder.setNavigator(it) }
    }

    override fun onPause() {
        navigatorHolder.removeNavigator()
        super.onPause()
    }

    override fun getRouter(): Router = mRouter

    /**
     * Applies Replace straight to the navigator instead of the router. The current screen is
     * swapped for the tab bar without keeping it on the back stack. If navigator is null, only the
     * window colors change.
     */
    override fun onRegisterComplete() {
        window.statusBarColor = ContextCompat.getColor(this, R.color.main_status_bar)
        window.setBackgroundDrawableResource(R.drawable.bg_root_window)
        navigator?.applyCommands(arrayOf(Replace(Screens.tabBar())))
    }

    /**
     * Looks up the Espresso class by name. It returns true only in builds that bundle Espresso,
     * such as instrumented tests.
     */
    private fun isRunningTest(): Boolean {
        return try {
            Class.forName("androidx.test.espresso.Espresso")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }


    companion object {
        const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            NOTIFICATION_PERMISSION_REQUEST_CODE -> {
                // Only code 1001 is handled. An empty result array, as when the request is
                // cancelled, counts as not granted. Both outcomes are only logged.
                if ((grantResults.isNotEmpty()) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.tag("RootActivity").d("Notification permission is granted")
                }  else {
                    Timber.tag("RootActivity").d("Notification permission is not granted")
                }
            }
        }
    }
}
