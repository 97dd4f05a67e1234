/*
 * Registers a Koin module that binds each mapper and store interface to one shared implementation.
 * Instances are built lazily on first request, and their constructor dependencies are resolved
 * through get() at that moment, so the order of declarations here does not matter. Dependencies
 * not declared here must come from other loaded modules.
 */
package pl.wp.android.openfm.di

import radio.app.core.common.data.mapper.category.CategoryEntityMapper
import radio.app.core.common.data.mapper.category.CategoryEntityMapperImpl
import radio.app.core.common.data.mapper.category.CategoryEntityStore
import radio.app.core.common.data.mapper.category.CategoryEntityStoreImpl
import radio.app.core.common.data.mapper.category.CategoryLocalStore
import radio.app.core.common.data.mapper.category.CategoryLocalStoreImpl
import radio.app.core.common.data.mapper.category.CategoryRemoteMapper
import radio.app.core.common.data.mapper.category.CategoryRemoteMapperImpl
import radio.app.core.common.data.mapper.category.ExpandedStatusLocalStore
import radio.app.core.common.data.mapper.category.ExpandedStatusLocalStoreImpl
import radio.app.core.common.data.mapper.category.ExpandedStatusMapper
import radio.app.core.common.data.mapper.category.ExpandedStatusMapperImpl
import radio.app.core.common.data.mapper.favorite.FavoriteStationLocalStore
import radio.app.core.common.data.mapper.favorite.FavoriteStationLocalStoreImpl
import radio.app.core.common.data.mapper.favorite.FavoriteStationMapper
import radio.app.core.common.data.mapper.favorite.FavoriteStationMapperImpl
import radio.app.core.common.data.mapper.station.StationEntityMapper
import radio.app.core.common.data.mapper.station.StationEntityMapperImpl
import radio.app.core.common.data.mapper.station.StationLocalStore
import radio.app.core.common.data.mapper.station.StationLocalStoreImpl
import radio.app.core.common.data.mapper.config.ConfigEntityMapper
import radio.app.core.common.data.mapper.config.ConfigEntityMapperImpl
import radio.app.core.common.data.mapper.config.ConfigMapper
import radio.app.core.common.data.mapper.config.ConfigMapperImpl
import org.koin.dsl.module

val mapperModule = module {

    // The type parameter is the only bound type, so requesting ExpandedStatusLocalStoreImpl
    // directly would not match this definition.
    single<ExpandedStatusLocalStore> {
        ExpandedStatusLocalStoreImpl()
    }

    single<ExpandedStatusMapper> {
        ExpandedStatusMapperImpl()
    }

    single<ConfigMapper> {
        // urlProviderFactory is not declared in this module; if no loaded module provides it,
        // resolution fails when ConfigMapper is first requested.
        ConfigMapperImpl(urlProviderFactory = get())
    }

    single<ConfigEntityMapper> {
        // gson must likewise come from another loaded module, or resolving ConfigEntityMapper
        // fails.
        ConfigEntityMapperImpl(gson = get())
    }

    single<StationLocalStore> {
        StationLocalStoreImpl()
    }

    single<StationEntityMapper> {
        StationEntityMapperImpl()
    }

    single<CategoryRemoteMapper> {
        // urlProvider is resolved from outside this module in the same way.
        CategoryRemoteMapperImpl(urlProvider = get())
    }

    single<CategoryLocalStore> {
        CategoryLocalStoreImpl()
    }

    single<CategoryEntityStore> {
        CategoryEntityStoreImpl()
    }

    single<CategoryEntityMapper> {
        // get() here returns the StationLocalStore singleton declared above, so this mapper shares
        // that one instance with every other consumer of StationLocalStore.
        CategoryEntityMapperImpl(stationLocalStore = get())
    }

    single<FavoriteStationMapper> {
        FavoriteStationMapperImpl()
    }

    single<FavoriteStationLocalStore> {
        FavoriteStationLocalStoreImpl()
    }
}
