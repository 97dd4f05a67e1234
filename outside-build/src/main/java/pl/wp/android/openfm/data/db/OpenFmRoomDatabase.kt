/*
 * Declares the Room database holding five entity tables at schema version 1; Room generates the
 * implementation, and each abstract accessor returns one DAO for the repositories to query.
 */
package pl.wp.android.openfm.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.radio.app.core.data.dao.CategoryDao
import com.radio.app.core.data.dao.CategoryDataStore
import com.radio.app.core.data.dao.ChapterDao
import com.radio.app.core.data.dao.FavoriteStationDao
import com.radio.app.core.data.dao.StationDao
import com.radio.app.core.data.entity.CategoryExpandedStatusEntity
import com.radio.app.core.data.entity.ChapterEntity
import com.radio.app.core.data.entity.CategoryEntity
import com.radio.app.core.data.entity.FavoriteStationStatusEntity
import com.radio.app.core.data.entity.StationEntity

/**
 * With version 1 and no exported schema, changing any entity needs a higher version plus a
 * migration, or Room refuses to open the existing database.
 */
@Database(
    entities = [StationEntity::class, CategoryEntity::class, CategoryExpandedStatusEntity::class, ChapterEntity::class,
        FavoriteStationStatusEntity::class],
    version = 1,
    exportSchema = false
)
abstract class OpenFmRoomDatabase : RoomDatabase() {
    abstract fun categoryDao(): CategoryDataStore

    abstract fun categoryExpandedStatusDao(): ChapterDao

    abstract fun favoriteStationStatusDao(): FavoriteStationDao

    abstract fun stationDao(): StationDao

    abstract fun stationWithCategoryDao(): CategoryDao
}
