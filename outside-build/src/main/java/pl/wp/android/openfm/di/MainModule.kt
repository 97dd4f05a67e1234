/*
 * Builds the Koin dependency graph for the main screen: preferences, connectivity checking, the
 * player, caching, cookie storage and the view models that use them. Each get() asks Koin for a
 * binding that matches the type of that constructor parameter. Entries declared with single are
 * created once on first request and then shared; factory entries create a new instance on every
 * request. The module must be loaded into a Koin context started with an Android context, because
 * several entries call androidContext() or androidApplication().
 */
package pl.wp.android.openfm.di

import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import android.view.inputmethod.InputMethodManager
import lib.app.core.main.presentation.gdpr.cover.CoverImageLoader
import lib.app.core.main.presentation.gdpr.GdprConsentViewModel
import lib.app.core.main.presentation.notification.PlayerNotificationController
import lib.app.core.main.domain.adapters.system.device.DeviceInfo
import lib.app.core.main.domain.usecase.player.PlayerService
import lib.app.core.main.domain.usecase.agreement.GdprAgreementChecker
import lib.app.core.main.framework.resources.AppResources
import lib.app.core.main.framework.resources.NetworkInfoProvider
import lib.app.core.main.framework.network.ConnectionImpl
import lib.app.core.main.infrastructure.cache.LocalCache
import lib.app.core.main.infrastructure.cache.LocalCacheImpl
import lib.app.core.main.infrastructure.connectivity.AppConfigProvider
import lib.app.core.main.infrastructure.connectivity.ConnectivityChecker
import lib.app.core.main.infrastructure.connectivity.ConnectivityCheckerApi24
import lib.app.core.main.infrastructure.connectivity.ConnectivityCheckerLegacy
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import okhttp3.CookieJar
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import pl.wp.android.openfm.domain.adapters.system.network.Connection
import pl.wp.android.openfm.framework.base.DeviceInfoImpl
import pl.wp.android.openfm.ui.main.MainState
import pl.wp.android.openfm.ui.main.MainViewModel

val mainModule = module {
    // Registers the app's default SharedPreferences once, so every entry that resolves
    // SharedPreferences gets the same instance.
    single { PreferenceManager.getDefaultSharedPreferences(androidContext()) }
    single { CoverImageLoader(get()) }
    single<ConnectivityChecker> {
        // Build.VERSION_CODES.N is API level 24. Android 7.0 and newer get the Api24 checker,
        // older devices get the legacy one, and both take two injected dependencies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityCheckerApi24(get(), get())
        } else {
            ConnectivityCheckerLegacy(get(), get())
        }
    }

    single { AppConfigProvider(get()) }
    single { PlayerService() }
    single {
        // getSystemService returns a nullable value, so this cast throws if the service is
        // unavailable instead of binding null.
        androidApplication().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }
    single<LocalCache> { LocalCacheImpl() }

    factory { GdprAgreementChecker(get(), get()) }
    // MainState is not looked up in the graph. The caller must pass it as an injection parameter,
    // so each request yields a view model tied to the state it supplied.
    factory { (state: MainState) ->
        MainViewModel(
            state, get(), get(), get(), get(), get(), get(), get(), get()
        )
    }
    factory { GdprConsentViewModel(get(), get(), get()) }
    factory { PlayerNotificationController(get(), get()) }

    factory<Connection> { ConnectionImpl(get(), get()) }
    factory<DeviceInfo> { DeviceInfoImpl(get(), androidContext()) }
    factory { AppResources(androidContext()) }
    factory { NetworkInfoProvider(androidContext()) }
    // Set-Cookie headers are cached in memory and written to SharedPreferences. Because this is a
    // single binding, everyone who resolves CookieJar shares the same stored cookies.
    single<CookieJar> {
        PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(androidContext()))
    }
}
