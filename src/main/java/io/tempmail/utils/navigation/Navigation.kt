/*
 * Screens builds a new fragment each time the shared router opens it, MainNavigator carries router
 * commands into an activity's container, and RouterProvider lets fragments reach their activity's
 * router.
 */
package io.tempmail.utils.navigation

import androidx.fragment.app.FragmentActivity
import com.github.terrakok.cicerone.Router
import com.github.terrakok.cicerone.androidx.AppNavigator
import com.github.terrakok.cicerone.androidx.FragmentScreen
import io.tempmail.mvp.ads.AdsRemoveFragment
import io.tempmail.mvp.tabbar.TabBarFragment

object Screens {
    fun tabBar() = FragmentScreen { TabBarFragment() }
    fun adsRemove() = FragmentScreen { AdsRemoveFragment() }
}

class MainNavigator(activity: FragmentActivity, containerId: Int) : AppNavigator(activity, containerId)

interface RouterProvider {
    fun getRouter(): Router
}
