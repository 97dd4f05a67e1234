/*
 * Declares a Koin module that binds each data-layer interface to one shared implementation, so
 * anything requesting the interface type receives the same instance. Each get() resolves a
 * constructor argument by its type from the Koin graph, so every such type must be registered in a
 * loaded module or resolution fails at runtime.
 */
package pl.wp.android.openfm.di

import app.radio.core.common.data.CategoryRepository
import app.radio.core.common.data.CategoryRepositoryBase
import c.a.a.a.d.j.ConsentApiClient
import c.a.a.a.d.j.GdprLocalStorage
import c.a.a.a.d.o.PreferencesCache
import c.a.a.a.d.q.PlayerConfig
import c.a.a.a.d.q.StationDataSource
import c.a.a.a.d.q.StationDataSourceImpl
import c.a.a.a.d.q.StationRepositoryImpl
import c.a.a.a.f.e.b.PreferencesStoreImpl
import c.a.a.a.f.e.b.SettingsStoreImpl
import c.a.a.a.f.e.d.PreferencesCacheImpl
import com.radio.app.core.data.CategoryExpandedStatusRepository
import com.radio.app.core.data.FavoriteStationDependency
import com.radio.app.core.data.PlayerContext
import org.koin.dsl.module
import pl.wp.android.openfm.data.local.RoomCategoryExpandedStatusRepository
import pl.wp.android.openfm.data.local.RoomFavoriteStationStatusRepository
import pl.wp.android.openfm.data.local.RoomStationRepository
import pl.wp.android.openfm.data.local.RoomStorableCategoryRepository
import pl.wp.android.openfm.data.remote.RetrofitCategoryWithStationsRemoteRepository

/**
 * Koin creates each single on first request and keeps it for the container's lifetime, so
 * declaration order here does not matter.
 */
val repositoryModule = module {
    single<PlayerConfig> { StationRepositoryImpl(get(), get(), get(), get()) }
    single<GdprLocalStorage> { SettingsStoreImpl(get(), get()) }
    single<ConsentApiClient> { PreferencesStoreImpl(get()) }
    single<PlayerContext> { RoomStationRepository(get(), get(), get(), get()) }
    // Seven arguments are resolved, each typed by the matching constructor parameter.
    single<CategoryRepositoryBase> {
        RoomStorableCategoryRepository(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    single<CategoryRepository> { RetrofitCategoryWithStationsRemoteRepository(get(), get()) }
    single<CategoryExpandedStatusRepository> { RoomCategoryExpandedStatusRepository(get(), get(), get()) }
    single<FavoriteStationDependency> { RoomFavoriteStationStatusRepository(get(), get(), get(), get()) }
    // Takes no arguments, making it the only binding here without dependencies.
    single<StationDataSource> { StationDataSourceImpl() }
    single<PreferencesCache> { PreferencesCacheImpl(get()) }
}
