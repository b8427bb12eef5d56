package com.selvivia.forcescore.stats

import kotlinx.serialization.Serializable

/**
 * A slim, storage-friendly snapshot of what a roster contains: game system,
 * factions, units, weapons, points, detachment and points spent per role.
 */
@Serializable
data class RosterSummary(
    val gameSystemName: String,
    val factions: List<String> = emptyList(),
    val unitNames: List<String> = emptyList(),
    val weaponNames: List<String> = emptyList(),
    val totalPoints: Int = 0,
    /** Detachment name, if any. */
    val detachment: String? = null,
    /** Role name → total points spent on that role. */
    val rolePoints: Map<String, Long> = emptyMap(),
)
