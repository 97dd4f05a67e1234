/*
 * Registers service bindings in a Koin module, so other code can request crash reporting, Firebase
 * clients, remote config, settings and resource access by type. Every binding is a factory, so
 * each request builds a new object. Each get() argument is resolved from the loaded modules by the
 * constructor parameter's type.
 */
package pl.wp.android.openfm.di

import app.core.base.common.domain.config.ConfigProvider
import app.core.base.common.domain.service.api.ServiceContract
import app.core.base.common.domain.settings.SettingsRepository
import app.core.base.common.services.CoreCrashReporter
import app.core.base.common.services.ResourceProvider
import app.core.base.common.services.context.ContextProvider
import app.core.base.common.services.context.ContextResourceProvider
import app.core.base.common.services.crash.CrashReporterImpl
import app.core.base.common.services.firebase.FirebaseConfigWrapper
import app.core.base.common.services.firebase.FirebaseNotificationTracker
import app.core.base.common.services.support.DefaultSettingsSource
import app.core.base.common.services.support.ServiceContractImpl
import app.core.base.common.services.support.SettingsRepositoryImpl
import app.core.util.settings.SettingsHolder
import app.core.util.settings.SettingsSource
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val servicesModule =
    module {

        factory<CoreCrashReporter> {
            CrashReporterImpl(get())
        }

        // Firebase getInstance calls return the library's default instance, so only the lookup
        // repeats on each request, not the client.
        factory<FirebaseCrashlytics> {
            FirebaseCrashlytics.getInstance()
        }

        factory<FirebaseAnalytics> { FirebaseAnalytics.getInstance(androidContext()) }

        factory<FirebaseMessaging> { FirebaseMessaging.getInstance() }

        factory<FirebaseNotificationTracker> { FirebaseNotificationTracker(get()) }

        factory<ConfigProvider> { FirebaseConfigWrapper(get(), get()) }

        // As a factory, each consumer receives its own SettingsHolder, so holder state is not
        // shared through this binding.
        factory<SettingsHolder> { SettingsHolder() }

        factory<SettingsSource> { DefaultSettingsSource() }

        factory<ServiceContract> { ServiceContractImpl() }

        factory<SettingsRepository> { SettingsRepositoryImpl(get(), get()) }

        // androidContext() fails at resolution if Koin was started without an Android context.
        factory<ContextProvider> { ContextProvider(androidContext()) }

        factory<ResourceProvider> { ContextResourceProvider(get()) }
    }
