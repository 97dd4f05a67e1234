/*
 * Declares the older database schema at version 5, with category and station tables, exposing only
 * its category DAO.
 */
package pl.wp.android.openfm.data.migration.db

import androidx.room.Database
import androidx.room.RoomDatabase
import app.radio.core.common.data.migration.legacy.OldCategoryDao
import app.radio.core.common.data.migration.legacy.OldStationEntity
import app.radio.core.common.data.migration.entity.OldCategoryEntity

@Database(
    entities = [
        OldCategoryEntity::class,
        OldStationEntity::class,
    ],
    exportSchema = true,
    version = 5,
)
abstract class OldRoomDatabase : RoomDatabase() {
    abstract fun oldCategoryDao(): OldCategoryDao
}
