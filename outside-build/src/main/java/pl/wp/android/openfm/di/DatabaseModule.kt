/*
 * Builds one Room database in Koin and exposes its DAOs as singletons bound to their interface
 * types.
 */
package pl.wp.android.openfm.di

import androidx.room.Room
import app.core.lib.common.data.dao.CategoryDao
import app.core.lib.common.data.dao.CategoryDataStore
import app.core.lib.common.data.dao.ChapterDao
import app.core.lib.common.data.dao.FavoriteStationDao
import app.core.lib.common.data.dao.StationDao
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import pl.wp.android.openfm.data.db.OpenFmRoomDatabase

private val databaseModule = module {

    // A single instance keeps one Room database per Koin container; changing the file name opens a
    // different, empty database file.
    single {
        Room.databaseBuilder(androidContext(), OpenFmRoomDatabase::class.java, "new-openfm.db")
            .build()
    }

    // Each DAO binding reuses the shared database, and the bound types do not match the accessor
    // names.
    single<CategoryDataStore> { get<OpenFmRoomDatabase>().categoryDao() }

    single<StationDao> { get<OpenFmRoomDatabase>().stationDao() }

    single<ChapterDao> { get<OpenFmRoomDatabase>().categoryExpandedStatusDao() }

    single<CategoryDao> { get<OpenFmRoomDatabase>().stationWithCategoryDao() }

    single<FavoriteStationDao> { get<OpenFmRoomDatabase>().favoriteStationStatusDao() }
}

fun getDatabaseModule(): Module {
    return databaseModule
}
