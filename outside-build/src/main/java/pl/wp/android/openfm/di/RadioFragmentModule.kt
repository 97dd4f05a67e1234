/*
 * Registers with Koin the objects behind the radio screen's view model: several use cases, a UI
 * mapper, an ads controller, a data source and a repository, ending in a RadioViewModel built from
 * them. Every definition except RadioRepository is a factory, so each request builds a new
 * instance, while RadioRepository is one shared instance. Koin resolves dependencies only when a
 * definition's lambda runs, so declaration order here does not matter. For example,
 * RadioStateUseCase asks for RadioPlaybackUseCase, which is declared later. Types such as
 * PlayerPreferences, RadioConfigProvider and FavoriteStationService are not declared in this
 * module and must come from another module loaded into the same Koin context.
 */
package pl.wp.android.openfm.di

import app.player.radio.core.data.CategoryExpandedStatusRepository
import app.player.radio.core.data.CategoryRepository
import app.player.radio.core.data.CategoryRepositoryBase
import app.player.radio.core.data.RadioConfigProvider
import app.player.radio.core.data.player.PlayerConfig
import app.player.radio.core.domain.radio.favorites.FavoriteStationRepository
import app.player.radio.core.domain.radio.favorites.FavoriteStationService
import app.player.radio.core.domain.radio.miniplayer.MiniPlayerControlsUseCase
import app.player.radio.core.domain.radio.settings.RadioSettingsUseCase
import app.player.radio.core.domain.radio.source.RadioDataSource
import app.player.radio.core.domain.radio.source.RadioRepository
import app.player.radio.core.domain.radio.usecase.RadioAnalyticsUseCase
import app.player.radio.core.domain.radio.usecase.RadioMetadataUseCase
import app.player.radio.core.domain.radio.usecase.RadioPlaybackUseCase
import app.player.radio.core.domain.radio.usecase.RadioSessionUseCase
import app.player.radio.core.domain.radio.usecase.RadioStateUseCase
import app.player.radio.core.domain.radio.usecase.RadioStreamUseCase
import app.player.radio.core.network.connectivity.PlayerConnectivityChecker
import app.player.radio.core.platform.ads.PlayerAdsController
import app.player.radio.core.platform.prefs.PlayerPreferences
import app.player.radio.core.ui.radio.station.RadioCacheUseCase
import app.player.radio.core.ui.radio.station.RadioUiMapper
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.module.Module
import org.koin.dsl.module
import pl.wp.android.openfm.ui.radio.RadioState
import pl.wp.android.openfm.ui.radio.RadioViewModel

/**
 * The two false flags turn off eager creation at start and overriding, so a second definition of
 * an already declared type is rejected when modules load instead of replacing the first.
 */
val radioFragmentViewModelModule: Module = module(false, false) {
    // Shared by most definitions below; Factory caches nothing and runs the definition lambda
    // again on every get.
    val kind = Kind.Factory

    val definition = BeanDefinition<RadioStateUseCase>(null, null, RadioStateUseCase::class)
    // The lambda runs per request; the null qualifier and null parameters pick the unnamed
    // RadioPlaybackUseCase definition, itself a factory, so each RadioStateUseCase gets its own
    // playback use case.
    definition.definition = { RadioStateUseCase(get(RadioPlaybackUseCase::class, null, null)) }
    definition.kind = kind
    // Options(false, false) restates the module flags for this single definition: not created at
    // start, not overriding.
    declareDefinition(definition, Options(false, false))

    val definition1 = BeanDefinition<RadioMetadataUseCase>(null, null, RadioMetadataUseCase::class)
    definition1.definition = { RadioMetadataUseCase(get(RadioConfigProvider::class, null, null)) }
    definition1.kind = kind
    declareDefinition(definition1, Options(false, false))

    val definition2 = BeanDefinition<RadioStreamUseCase>(null, null, RadioStreamUseCase::class)
    definition2.definition = { RadioStreamUseCase(get(CategoryExpandedStatusRepository::class, null, null)) }
    definition2.kind = kind
    declareDefinition(definition2, Options(false, false))

    val definition3 = BeanDefinition<RadioSessionUseCase>(null, null, RadioSessionUseCase::class)
    definition3.definition = { RadioSessionUseCase(get(CategoryExpandedStatusRepository::class, null, null)) }
    definition3.kind = kind
    declareDefinition(definition3, Options(false, false))

    val definition4 = BeanDefinition<RadioAnalyticsUseCase>(null, null, RadioAnalyticsUseCase::class)
    definition4.definition = { RadioAnalyticsUseCase(get(CategoryRepositoryBase::class, null, null)) }
    definition4.kind = kind
    declareDefinition(definition4, Options(false, false))

    val definition5 = BeanDefinition<RadioPlaybackUseCase>(null, null, RadioPlaybackUseCase::class)
    // Both arguments are positional, so their order must match the RadioPlaybackUseCase
    // constructor.
    definition5.definition = {
        RadioPlaybackUseCase(
            get(CategoryRepository::class, null, null),
            get(RadioConfigProvider::class, null, null)
        )
    }
    definition5.kind = kind
    declareDefinition(definition5, Options(false, false))

    val definition6 = BeanDefinition<RadioCacheUseCase>(null, null, RadioCacheUseCase::class)
    definition6.definition = { RadioCacheUseCase(get(PlayerPreferences::class, null, null)) }
    definition6.kind = kind
    declareDefinition(definition6, Options(false, false))

    // The repository is shared as a single instance
    val singleKind = Kind.Single
    // RadioSettingsUseCase receives this through get, so every settings use case, and with it
    // every RadioViewModel, sees the same repository object.
    val definition7 = BeanDefinition<RadioRepository>(null, null, RadioRepository::class)
    definition7.definition = {
        RadioRepository(
            get(PlayerConfig::class, null, null),
            get(PlayerConnectivityChecker::class, null, null)
        )
    }
    // A Single that is not created at start is built on its first get and then kept for the
    // lifetime of the Koin context.
    definition7.kind = singleKind
    declareDefinition(definition7, Options(false, false))

    val definition8 = BeanDefinition<RadioDataSource>(null, null, RadioDataSource::class)
    // Has no dependencies; as a factory, each RadioSettingsUseCase gets its own RadioDataSource.
    definition8.definition = { RadioDataSource() }
    definition8.kind = kind
    declareDefinition(definition8, Options(false, false))

    val definition9 = BeanDefinition<RadioSettingsUseCase>(null, null, RadioSettingsUseCase::class)
    // Mixes lifetimes: a fresh RadioDataSource per use case, but the one shared RadioRepository.
    definition9.definition = {
        RadioSettingsUseCase(
            get(RadioDataSource::class, null, null),
            get(RadioRepository::class, null, null)
        )
    }
    definition9.kind = kind
    declareDefinition(definition9, Options(false, false))

    val definition10 = BeanDefinition<PlayerAdsController>(null, null, PlayerAdsController::class)
    definition10.definition = { PlayerAdsController() }
    definition10.kind = kind
    declareDefinition(definition10, Options(false, false))

    val definition11 = BeanDefinition<RadioUiMapper>(null, null, RadioUiMapper::class)
    definition11.definition = { RadioUiMapper(get(PlayerPreferences::class, null, null)) }
    definition11.kind = kind
    declareDefinition(definition11, Options(false, false))

    val definition12 = BeanDefinition<RadioViewModel>(null, null, RadioViewModel::class)
    // The view model needs a runtime value, so callers must pass it when requesting, for example
    // with parametersOf(state); component1 reads the first passed parameter. The constructor
    // arguments below are positional and follow the RadioViewModel parameter order, not the order
    // of the get calls. For example, streamUseCase and favoriteStationRepository come before
    // settingsUseCase even though settingsUseCase is fetched first.
    definition12.definition = { parameters ->
        // The radio state is passed in as the first definition parameter
        val state: RadioState = parameters.component1()
        val stateUseCase: RadioStateUseCase = get(RadioStateUseCase::class, null, null)
        val sessionUseCase: RadioSessionUseCase = get(RadioSessionUseCase::class, null, null)
        val favoriteStationService: FavoriteStationService = get(FavoriteStationService::class, null, null)
        val metadataUseCase: RadioMetadataUseCase = get(RadioMetadataUseCase::class, null, null)
        val settingsUseCase: RadioSettingsUseCase = get(RadioSettingsUseCase::class, null, null)
        val streamUseCase: RadioStreamUseCase = get(RadioStreamUseCase::class, null, null)
        val favoriteStationRepository: FavoriteStationRepository = get(FavoriteStationRepository::class, null, null)
        val cacheUseCase: RadioCacheUseCase = get(RadioCacheUseCase::class, null, null)
        val miniPlayerControlsUseCase: MiniPlayerControlsUseCase = get(MiniPlayerControlsUseCase::class, null, null)
        val adsController: PlayerAdsController = get(PlayerAdsController::class, null, null)
        val uiMapper: RadioUiMapper = get(RadioUiMapper::class, null, null)
        RadioViewModel(
            state,
            stateUseCase,
            sessionUseCase,
            favoriteStationService,
            metadataUseCase,
            streamUseCase,
            favoriteStationRepository,
            settingsUseCase,
            uiMapper,
            cacheUseCase,
            miniPlayerControlsUseCase,
            adsController
        )
    }
    // As a factory, each request builds a new view model with freshly built use cases; only the
    // RadioRepository inside it is reused across view models.
    definition12.kind = kind
    declareDefinition(definition12, Options(false, false))
}
