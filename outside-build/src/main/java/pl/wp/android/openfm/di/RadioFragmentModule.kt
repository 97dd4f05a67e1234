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
import kotlin.reflect.jvm.internal.impl.types.typeUtil.TypeUtilsKt
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import pl.wp.android.openfm.ui.radio.RadioState
import pl.wp.android.openfm.ui.radio.RadioViewModel

val radioFragmentViewModelModule: z.f.c.h.a = TypeUtilsKt.Q0(false, false) {
    // Factory means each request creates a new instance. Two RadioStateUseCase lookups give two
    // separate objects, each with its own RadioPlaybackUseCase.
    val kind = Kind.Factory

    val definition = BeanDefinition<RadioStateUseCase>(null, null, RadioStateUseCase::class)
    // RadioPlaybackUseCase is declared further down. That works because this lambda only runs when
    // a RadioStateUseCase is requested, not while the module is being built.
    definition.c = { RadioStateUseCase(c(RadioPlaybackUseCase::class, null, null)) }
    definition.e = kind
    a(definition, z.f.c.e.a(false, false))

    val definition1 = BeanDefinition<RadioMetadataUseCase>(null, null, RadioMetadataUseCase::class)
    definition1.c = { RadioMetadataUseCase(c(RadioConfigProvider::class, null, null)) }
    definition1.e = kind
    a(definition1, z.f.c.e.a(false, false))

    val definition2 = BeanDefinition<RadioStreamUseCase>(null, null, RadioStreamUseCase::class)
    // RadioStreamUseCase and RadioSessionUseCase both depend on CategoryExpandedStatusRepository.
    // Whether they see the same instance depends on how that repository is registered.
    definition2.c = { RadioStreamUseCase(c(CategoryExpandedStatusRepository::class, null, null)) }
    definition2.e = kind
    a(definition2, z.f.c.e.a(false, false))

    val definition3 = BeanDefinition<RadioSessionUseCase>(null, null, RadioSessionUseCase::class)
    definition3.c = { RadioSessionUseCase(c(CategoryExpandedStatusRepository::class, null, null)) }
    definition3.e = kind
    a(definition3, z.f.c.e.a(false, false))

    val definition4 = BeanDefinition<RadioAnalyticsUseCase>(null, null, RadioAnalyticsUseCase::class)
    definition4.c = { RadioAnalyticsUseCase(c(CategoryRepositoryBase::class, null, null)) }
    definition4.e = kind
    a(definition4, z.f.c.e.a(false, false))

    val definition5 = BeanDefinition<RadioPlaybackUseCase>(null, null, RadioPlaybackUseCase::class)
    definition5.c = {
        RadioPlaybackUseCase(
            c(CategoryRepository::class, null, null),
            c(RadioConfigProvider::class, null, null)
        )
    }
    definition5.e = kind
    a(definition5, z.f.c.e.a(false, false))

    val definition6 = BeanDefinition<RadioCacheUseCase>(null, null, RadioCacheUseCase::class)
    definition6.c = { RadioCacheUseCase(c(PlayerPreferences::class, null, null)) }
    definition6.e = kind
    a(definition6, z.f.c.e.a(false, false))

    // The repository is shared as a single instance
    val singleKind = Kind.Single
    // This is the only Single here, so every RadioSettingsUseCase built below shares one
    // RadioRepository, even though each settings use case is itself a new instance.
    val definition7 = BeanDefinition<RadioRepository>(null, null, RadioRepository::class)
    definition7.c = {
        RadioRepository(
            c(PlayerConfig::class, null, null),
            c(PlayerConnectivityChecker::class, null, null)
        )
    }
    definition7.e = singleKind
    m.b.a.a.a.S0(false, false, this, definition7)

    // RadioDataSource takes no arguments and is a factory, so each RadioSettingsUseCase gets its
    // own data source.
    val definition8 = BeanDefinition<RadioDataSource>(null, null, RadioDataSource::class)
    definition8.c = { RadioDataSource() }
    definition8.e = kind
    a(definition8, z.f.c.e.a(false, false))

    val definition9 = BeanDefinition<RadioSettingsUseCase>(null, null, RadioSettingsUseCase::class)
    definition9.c = {
        RadioSettingsUseCase(
            c(RadioDataSource::class, null, null),
            c(RadioRepository::class, null, null)
        )
    }
    definition9.e = kind
    a(definition9, z.f.c.e.a(false, false))

    val definition10 = BeanDefinition<PlayerAdsController>(null, null, PlayerAdsController::class)
    definition10.c = { PlayerAdsController() }
    definition10.e = kind
    a(definition10, z.f.c.e.a(false, false))

    val definition11 = BeanDefinition<RadioUiMapper>(null, null, RadioUiMapper::class)
    definition11.c = { RadioUiMapper(c(PlayerPreferences::class, null, null)) }
    definition11.e = kind
    a(definition11, z.f.c.e.a(false, false))

    // The dependencies are resolved in a different order from the RadioViewModel constructor's
    // parameter order. Arguments are matched by position, so keep the constructor call aligned
    // with the constructor, not with the resolution order.
    val definition12 = BeanDefinition<RadioViewModel>(null, null, RadioViewModel::class)
    // Without a state parameter, this definition cannot build a RadioViewModel. Every other
    // dependency comes from the container.
    definition12.c = { parameters ->
        // The radio state is passed in as the first definition parameter
        val state: RadioState = parameters.a()
        val stateUseCase: RadioStateUseCase = c(RadioStateUseCase::class, null, null)
        val sessionUseCase: RadioSessionUseCase = c(RadioSessionUseCase::class, null, null)
        val favoriteStationService: FavoriteStationService = c(FavoriteStationService::class, null, null)
        val metadataUseCase: RadioMetadataUseCase = c(RadioMetadataUseCase::class, null, null)
        val settingsUseCase: RadioSettingsUseCase = c(RadioSettingsUseCase::class, null, null)
        val streamUseCase: RadioStreamUseCase = c(RadioStreamUseCase::class, null, null)
        val favoriteStationRepository: FavoriteStationRepository = c(FavoriteStationRepository::class, null, null)
        val cacheUseCase: RadioCacheUseCase = c(RadioCacheUseCase::class, null, null)
        val miniPlayerControlsUseCase: MiniPlayerControlsUseCase = c(MiniPlayerControlsUseCase::class, null, null)
        val adsController: PlayerAdsController = c(PlayerAdsController::class, null, null)
        val uiMapper: RadioUiMapper = c(RadioUiMapper::class, null, null)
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
    definition12.e = kind
    a(definition12, z.f.c.e.a(false, false))
}
