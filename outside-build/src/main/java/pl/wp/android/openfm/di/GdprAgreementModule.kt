/*
 * Registers the GDPR consent dialog's objects with Koin, building each one when a consumer
 * resolves it. Each get() fills a constructor argument by type, so every needed type must be
 * declared here or in another loaded module.
 */
package pl.wp.android.openfm.di

import app.core.main.feature.ui.dialog.gdpr.GdprAgreementCoordinator
import app.core.main.feature.ui.dialog.gdpr.GdprAgreementPresenter
import app.core.main.feature.ui.dialog.gdpr.GdprAgreementRepository
import app.core.main.feature.ui.dialog.gdpr.GdprConfigLoader
import app.core.main.feature.ui.dialog.gdpr.GdprConsentStore
import app.core.main.feature.ui.dialog.gdpr.GdprConsentUseCase
import app.core.main.feature.ui.dialog.gdpr.GdprDialogController
import app.core.main.feature.ui.dialog.gdpr.GdprDialogPresenter
import app.core.main.feature.ui.dialog.gdpr.GdprSettingsManager
import app.core.storage.DefaultCacheConfig
import app.core.storage.KeyValueStore
import app.core.storage.adapter.KeyValueStoreAdapter
import app.core.storage.memory.impl.InMemoryStorage
import app.core.tracking.consent.logger.ConsentEventLogger
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val gdprAgreementDialogModule = module {
    // A factory builds a new presenter on every resolution, so no presenter state carries over
    // between requests.
    factory { GdprDialogPresenter() }
    // A single keeps one repository per Koin container and shares it with every consumer.
    single {
        GdprAgreementRepository(
            get(),
            get(),
        )
    }
    single { GdprConsentStore() }
    single { ConsentEventLogger() }
    single {
        GdprAgreementPresenter(
            get(),
            get(),
        )
    }
    factory { GdprConsentUseCase(get(), get()) }
    factory { GdprConfigLoader(get()) }
    // As a factory, each resolution wraps a new InMemoryStorage, so values written through one
    // instance are not visible in another.
    factory<KeyValueStore> {
        DefaultCacheConfig().let { _ ->
            KeyValueStoreAdapter(InMemoryStorage())
        }
    }
    factory {
        GdprAgreementCoordinator(
            get(),
            get(),
            get(),
        )
    }
    factory { GdprSettingsManager(get()) }
    // androidContext() fails unless an Android context was registered when Koin was started.
    factory {
        GdprDialogController(
            androidContext(),
            get(),
            get(),
            get(),
        )
    }
}
