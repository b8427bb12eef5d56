/*
 * Declares the Room database that holds the six statistics tables and exposes its single DAO. Room
 * builds the concrete class through StatsDatabaseConstructor.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database for aggregated army statistics.
 */
@Database(
    entities = [
        StatsSnapshotEntity::class,
        GameSystemStatEntity::class,
        UnitStatEntity::class,
        FactionStatEntity::class,
        BattlefieldRoleStatEntity::class,
        WeaponStatEntity::class,
    ],
    version = 3,
    exportSchema = true,
)
/**
 * StatsDatabaseConstructor hands Room the generated implementation.
 */
@ConstructedBy(StatsDatabaseConstructor::class)
abstract class StatsDatabase : RoomDatabase() {
    abstract fun statsDao(): StatsDao

    companion object {
        /**
         * This is the database file name; the JVM builder writes the same name inline under the
         * .forces folder.
         */
        const val DATABASE_NAME = "stats.db"
    }
}
