/*
 * Counts how often each faction was used within a game system, keyed by the faction and system
 * pair.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.Entity

@Entity(
    tableName = "faction_stats",
    primaryKeys = ["factionName", "gameSystemName"],
)
data class FactionStatEntity(
    val factionName: String,
    val gameSystemName: String,
    val timesUsed: Int = 0,
)
