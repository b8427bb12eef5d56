/*
 * Holds one process-wide AppDatabase. initialize() must run before database is read, or the getter
 * throws IllegalStateException.
 */
package com.selvivia.forcescore.appdatabase

object AppDatabaseHolder {
  private var instance: AppDatabase? = null

  val database: AppDatabase
    get() = instance ?: error("AppDatabaseHolder not initialized")

  fun initialize() {
    // Later calls keep the first instance.
    if (instance != null) return
    instance =
        getAppDatabaseBuilder()
            .addMigrations(*AppDatabaseMigrations.allMigrations)
            .fallbackToDestructiveMigration(dropAllTables = true)
            .build()
  }
}
