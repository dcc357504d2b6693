/*
 * Builds the single dependency graph from a context and keeps it in a global that the rest of the
 * code reads directly; buildComponents must run before the first read, or lateinit throws.
 */
package io.tempmail.di

import android.content.Context
import com.github.terrakok.cicerone.Cicerone
import com.github.terrakok.cicerone.Router
import dagger.Component
import dagger.Module
import dagger.Provides
import io.tempmail.R
import io.tempmail.app.AppInteractor
import io.tempmail.data.api.Api
import io.tempmail.data.prefs.PreferencesRepository
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Singleton

object Dagger {

    lateinit var appComponent: AppComponent

    fun buildComponents(context: Context) {
        // Calling it again replaces the component, so later reads get new singletons.
        appComponent = DaggerAppComponent.builder().appModule(AppModule(context)).build()
    }
}

@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {
    fun context(): Context
    fun appInteractor(): AppInteractor
    fun providePreferencesRepository(): PreferencesRepository
    fun cicerone(): Cicerone<Router>
    fun api(): Api
}

@Module
class AppModule(private val context: Context) {

    @Provides
    fun context() = context

    @Provides
    @Singleton
    fun appInteractor() = AppInteractor()

    @Provides
    @Singleton
    fun preferencesRepository() = PreferencesRepository(context)

    @Provides
    @Singleton
    fun cicerone() = Cicerone.create()

    @Provides
    @Singleton
    fun api(): Api = Retrofit.Builder()
        .baseUrl(context.getString(R.string.api_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)
}
