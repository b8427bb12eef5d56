/*
 * Room row keyed by unit plus game system, so names repeat across systems.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.Entity

@Entity(
    tableName = "unit_stats",
    primaryKeys = ["unitName", "gameSystemName"]
)
data class UnitStatEntity(
    val unitName: String,
    val gameSystemName: String,
    val timesUsed: Int = 0
)
