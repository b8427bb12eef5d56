/*
 * Room row whose id defaults to 1, so default-built rows share one key.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stats_snapshot")
data class StatsSnapshotEntity(
    @PrimaryKey val id: Int = 1,
    val totalRosterCount: Int = 0,
    val lastComputedAt: Long = 0L
)
