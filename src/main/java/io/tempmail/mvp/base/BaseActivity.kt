/*
 * Applies the saved language to every activity's context and gives each a navigator for its
 * container, with router and navigator holder taken from the one shared Cicerone.
 */
package io.tempmail.mvp.base

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.arellomobile.mvp.MvpActivity
import io.tempmail.di.Dagger
import io.tempmail.utils.navigation.MainNavigator
import java.util.Locale

abstract class BaseActivity : MvpActivity() {

    val mRouter = Dagger.appComponent.cicerone().router
    val navigatorHolder = Dagger.appComponent.cicerone().getNavigatorHolder()
    var navigator: MainNavigator? = null

    abstract fun getContainerId(): Int

    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        // With no saved language the device locale stays; doing this in attachBaseContext makes
        // resources load in the chosen language.
        Dagger.appComponent.providePreferencesRepository().lang?.let { config.setLocale(Locale(it.code)) }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navigator = MainNavigator(this, getContainerId())
    }
}
