/*
 * Holds one row per game system with its roster count and summed points, keyed by the system name
 * alone.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.Entity

@Entity(
    tableName = "game_system_stats",
    primaryKeys = ["gameSystemName"],
)
data class GameSystemStatEntity(
    val gameSystemName: String,
    val rosterCount: Int = 0,
    val totalPoints: Long = 0L,
)
