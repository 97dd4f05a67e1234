/*
 * Registers the ad feature's dependencies in a Koin module, which builds each one lazily when it
 * is first requested. Definitions declared with single are built once and shared, and those
 * declared with factory are built anew for every injection. Constructor arguments written as get()
 * are resolved by type from the Koin graph. The AdsSdk singleton is the exception: it is wired by
 * hand from newly constructed parts rather than resolved from the graph.
 */
package pl.wp.android.openfm.di

import media.radio.ads.AdsNetworkA
import media.radio.ads.AdsNetworkB
import media.radio.ads.AdsNetworkC
import media.radio.ads.AdsNetworkD
import media.radio.ads.AdsNetworkE
import media.radio.ads.AdsRequestFactory
import media.radio.ads.AdsSdk
import media.radio.ads.AdsSdkImpl
import media.radio.ads.AdsSdkInit
import media.radio.ads.consent.AdsConsent
import media.radio.ads.consent.AdsConsentStore
import media.radio.ads.metrics.AdsMetrics
import media.radio.ads.metrics.AdsMetricsImpl
import media.radio.ads.runtime.dispatch.AdsEventSink
import media.radio.ads.runtime.dispatch.AdsSdkConfig
import media.radio.ads.tracking.events.AdsTrackerA
import media.radio.ads.tracking.events.AdsTrackerB
import media.radio.ads.tracking.events.AdsTrackerBackend
import media.radio.ads.tracking.events.AdsTrackerC
import media.radio.ads.tracking.events.cache.AdsTrackerCache
import media.radio.ads.tracking.events.cache.AdsTrackerCacheImpl
import media.radio.ads.tracking.events.delivery.AdsTrackerD
import media.radio.ads.tracking.events.delivery.AdsTrackerDBackend
import media.radio.app.main.ads.display.fullscreen.AdsInterstitialLoader
import media.radio.app.main.ads.display.fullscreen.AdsRewardLoader
import media.radio.app.main.ads.display.standard.AdsController
import media.radio.app.main.ads.display.standard.AdsLoader
import media.radio.app.main.ads.display.standard.AdsPreloader
import media.radio.app.main.data.settings.AdSettingsRepository
import media.radio.app.main.domain.config.remote.RemoteConfigCache
import media.radio.app.main.domain.usecase.ads.AdsConfigProvider
import media.radio.app.main.domain.usecase.ads.GetAdSettingsUseCase
import media.radio.app.main.domain.usecase.ads.GetInterstitialCappingUseCase
import media.radio.app.main.domain.usecase.ads.InterstitialAdLoadUseCase
import media.radio.app.main.domain.usecase.ads.SetInterstitialAdCappingUseCase
import media.radio.app.main.domain.usecase.ads.ShouldShowInterstitialUseCase
import media.radio.app.main.domain.usecase.privacy.GdprAgreementRepository
import media.radio.app.main.storage.ads.prefs.AdSettingsPreferences
import media.radio.app.main.storage.player.PlayerPreferences
import media.radio.app.main.tracking.notifications.NotificationTracker
import org.koin.dsl.module
import pl.wp.android.openfm.ui.ads.AdState
import pl.wp.android.openfm.ui.ads.AdViewModel

val adModule = module {
	// The caller must pass the AdState with parametersOf when asking for the view model, so each
	// injection gets its own view model.
	factory { (adState: AdState) -> AdViewModel(adState, get(), get()) }

	// Binding to the AdSettingsRepository type makes get<AdSettingsRepository>() return this one
	// shared preferences-backed instance.
	single<AdSettingsRepository> {
		AdSettingsPreferences(get())
	}

	single {
		GetAdSettingsUseCase(get())
	}

	single {
		GetInterstitialCappingUseCase(get())
	}

	single {
		SetInterstitialAdCappingUseCase(get())
	}

	single {
		InterstitialAdLoadUseCase(get(), get())
	}

	// Registered as a factory, unlike the use cases above, so every injection gets a separate
	// loader.
	factory {
		AdsInterstitialLoader(get())
	}

	single<AdsSdk> {
		// constructed only, the instance is not kept
		AdsSdkInit()
		// AdsSdkConfig is referenced without a call, so this one instance reaches AdsSdkImpl,
		// AdsNetworkD and AdsRequestFactory.
		val sdkConfig = AdsSdkConfig
		// The parts are built inline instead of with get(), so none are shared with other
		// definitions, and AdsTrackerB and AdsTrackerD each get their own AdsTrackerCache.
		AdsSdkImpl(
				sdkConfig,
				AdsEventSink(),
				AdsNetworkD(AdsNetworkE(), sdkConfig, AdsNetworkC()),
				AdsRequestFactory(sdkConfig, AdsNetworkB(), AdsNetworkC(), AdsNetworkA()),
				AdsConsent(AdsConsentStore()),
				AdsTrackerA(),
				AdsTrackerB(AdsTrackerBackend(), AdsTrackerCache(AdsTrackerCacheImpl())),
				AdsTrackerC(),
				AdsTrackerD(AdsTrackerDBackend(), AdsTrackerCache(AdsTrackerCacheImpl())),
				AdsMetrics(AdsMetricsImpl())
		)
	}

	factory { AdsLoader(get<NotificationTracker>()) }
	factory { AdsController(get(), get(), get<GdprAgreementRepository>()) }
	factory { AdsRewardLoader(get()) }
	factory { AdsPreloader(get()) }

	factory { ShouldShowInterstitialUseCase(get<AdsConfigProvider>(), get()) }
	// As a factory, each use case and PlayerPreferences instance gets its own fresh
	// AdsConfigProvider.
	factory { AdsConfigProvider(get<RemoteConfigCache>()) }
	factory { PlayerPreferences(get<AdsConfigProvider>()) }
}
