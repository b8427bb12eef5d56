package com.selvivia.forcescore.stats.database

import androidx.room.RoomDatabaseConstructor

/**
 * Room generates the actual, hence the suppressed warning.
 */
@Suppress("KotlinNoActualForExpect")
expect object StatsDatabaseConstructor : RoomDatabaseConstructor<StatsDatabase> {
    override fun initialize(): StatsDatabase
}
