/*
 * Supplies Room's generated StatsDatabase_Impl, as named by StatsDatabase's ConstructedBy
 * annotation.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.RoomDatabaseConstructor

/**
 * Builds the Room-generated [StatsDatabase_Impl].
 */
object StatsDatabaseConstructor : RoomDatabaseConstructor<StatsDatabase> {
    override fun initialize(): StatsDatabase = StatsDatabase_Impl()
}
