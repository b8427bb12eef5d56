/*
 * Gives the JVM a Room builder for the thumbnail database, stored under the user's home folder and
 * opened through the bundled SQLite driver.
 */
package com.selvivia.forcescore.thumbnails.database

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File

val thumbnailDatabaseBuilder: RoomDatabase.Builder<ThumbnailDatabase>
    get() {
        val dbFile = File(System.getProperty("user.home"), ".forces/${ThumbnailDatabase.DATABASE_NAME}")
        // SQLite does not create missing folders, so the parent folder is made first.
        dbFile.parentFile?.mkdirs()
        return Room.databaseBuilder<ThumbnailDatabase>(
            name = dbFile.absolutePath
        ).setDriver(BundledSQLiteDriver())
    }
@JvmName("thumbnailDatabaseBuilderOf")
fun getThumbnailDatabaseBuilder(): RoomDatabase.Builder<ThumbnailDatabase> = thumbnailDatabaseBuilder
