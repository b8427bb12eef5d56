package com.selvivia.forcescore.appdatabase

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File

/**
 * Desktop database location: ~/.forces/forces-database, rooted at user.home
 * on every platform.
 */
fun getAppDatabaseBuilder(): RoomDatabase.Builder<AppDatabase> {
    val homeDir   = File(System.getProperty("user.home"), ".forces")
    val dbFile    = File(homeDir, AppDatabase.DATABASE_NAME)

    // Ensure directory exists before Room opens the DB
    dbFile.parentFile?.mkdirs()

    // The name is an absolute path, so the file location depends only on the home directory
    // computed above.
    return Room.databaseBuilder<AppDatabase>(
        name = dbFile.absolutePath,
    ).setDriver(BundledSQLiteDriver())
}
