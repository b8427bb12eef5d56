package com.selvivia.forcescore.thumbnails.database

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Room database for storing unit thumbnails.
 *
 * Version history:
 * - Version 1: Initial schema with unit_thumbnails table
 * - Version 2: Added isUserProvided column for user-provided images
 */
@Database(
    entities = [UnitThumbnailEntity::class],
    version = 2,
    exportSchema = true
)
@ConstructedBy(ThumbnailDatabaseConstructor::class)
abstract class ThumbnailDatabase : RoomDatabase() {
    abstract fun unitThumbnailDao(): UnitThumbnailDao

    companion object {
        const val DATABASE_NAME = "thumbnails.db"

        /**
         * Migration from version 1 to version 2.
         * Adds the isUserProvided column to track user-provided images.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(connection: SQLiteConnection) {
                // A NOT NULL column needs a default for existing rows. 0 marks old rows as not
                // user-provided, so deleteNonUserProvided clears them. The type must match the
                // entity, or schema validation fails on open.
                connection.execSQL(
                    "ALTER TABLE unit_thumbnails ADD COLUMN isUserProvided INTEGER NOT NULL DEFAULT 0"
                )
            }
        }
    }
}
