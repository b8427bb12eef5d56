/*
 * Room row counting how often a weapon is used, keyed by weapon name and game system together.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.Entity

@Entity(
    tableName = "weapon_stats",
    primaryKeys = ["weaponName", "gameSystemName"],
)
data class WeaponStatEntity(
    val weaponName: String,
    val gameSystemName: String,
    val timesUsed: Int = 0,
)
