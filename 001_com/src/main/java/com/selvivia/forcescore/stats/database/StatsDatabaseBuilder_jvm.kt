/*
 * Configures the desktop JVM database in .forces under the user's home folder, using the bundled
 * SQLite driver.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File

fun getStatsDatabaseBuilder(): RoomDatabase.Builder<StatsDatabase> {
    val dbFile = File(System.getProperty("user.home"), ".forces/stats.db")
    // Creates the folder when it is missing; if it already exists, nothing changes.
    dbFile.parentFile?.mkdirs()
    // When the version changes and no migration exists, the destructive fallback drops the tables,
    // so stored statistics are lost instead of the open failing.
    return Room.databaseBuilder<StatsDatabase>(
        name = dbFile.absolutePath
    ).setDriver(BundledSQLiteDriver())
        .fallbackToDestructiveMigration(true)
}
