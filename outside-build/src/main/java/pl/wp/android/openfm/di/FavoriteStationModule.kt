/*
 * Registers the favorite-station components in a Koin module, each built from a
 * FavoriteStationDependency resolved from the container.
 */
package pl.wp.android.openfm.di

import core.app.module.radio.data.FavoriteStationDependency
import core.app.module.radio.domain.favorite.station.FavoriteStationCache
import core.app.module.radio.domain.favorite.station.FavoriteStationFactory
import core.app.module.radio.domain.favorite.station.FavoriteStationRepository
import core.app.module.radio.domain.favorite.station.FavoriteStationService
import core.app.module.radio.domain.favorite.station.FavoriteStationSource
import core.app.module.radio.domain.favorite.station.FavoriteStationStore
import org.koin.dsl.module

val favoriteStationModule = module {

    factory { FavoriteStationFactory(get<FavoriteStationDependency>()) }
    factory { FavoriteStationStore(get<FavoriteStationDependency>()) }
    factory { FavoriteStationSource(get<FavoriteStationDependency>()) }
    factory { FavoriteStationRepository(get<FavoriteStationDependency>()) }
    // Declared with single, so every lookup shares one cache, while the factory entries above
    // build a new object on each request.
    single { FavoriteStationCache(get<FavoriteStationDependency>()) }

    // Each service gets its own newly built store and source, because both are registered as
    // factories.
    factory { FavoriteStationService(get<FavoriteStationStore>(), get<FavoriteStationSource>()) }
}
