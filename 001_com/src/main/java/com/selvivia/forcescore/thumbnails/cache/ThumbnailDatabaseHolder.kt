package com.selvivia.forcescore.thumbnails.cache

import com.selvivia.forcescore.thumbnails.database.ThumbnailDatabase
import com.selvivia.forcescore.thumbnails.database.getThumbnailDatabaseBuilder

/**
 * Holder for the ThumbnailDatabase singleton.
 *
 * Initialize this before using thumbnail features.
 *
 * Usage:
 * ```
 * ThumbnailDatabaseHolder.initialize()
 * val db = ThumbnailDatabaseHolder.database
 * ```
 */
object ThumbnailDatabaseHolder {

    /**
     * Stays null until initialize() runs, so every read of database before then throws instead of
     * handing out a half-built instance.
     */
    private var _database: ThumbnailDatabase? = null

    /**
     * Get the database instance.
     *
     * @throws IllegalStateException if not initialized
     */
    val database: ThumbnailDatabase
        get() = _database ?: error(
            "ThumbnailDatabase not initialized. Call ThumbnailDatabaseHolder.initialize() first."
        )

    /**
     * Initialize the database.
     *
     * Safe to call multiple times - will only create the database once.
     */
    fun initialize() {
        if (_database == null) {
            // MIGRATION_1_2 is registered on the builder before build(), because Room only takes
            // migrations from the builder.
            _database = getThumbnailDatabaseBuilder()
                .addMigrations(ThumbnailDatabase.MIGRATION_1_2)
                .build()
        }
    }

    /**
     * Check if the database has been initialized.
     */
    val isInitialized: Boolean
        get() = _database != null
}
