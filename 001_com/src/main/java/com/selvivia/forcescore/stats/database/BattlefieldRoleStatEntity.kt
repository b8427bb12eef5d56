/*
 * Holds one running points total for each battlefield role within a game system, keyed by the pair
 * of names.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.Entity

@Entity(
    tableName = "battlefield_role_stats",
    primaryKeys = ["gameSystemName", "roleName"],
)
data class BattlefieldRoleStatEntity(
    val gameSystemName: String,
    val roleName: String,
    val totalPoints: Long = 0L,
)
