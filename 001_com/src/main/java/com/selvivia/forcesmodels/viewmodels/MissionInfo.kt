package com.selvivia.forcesmodels.viewmodels

import kotlinx.serialization.Serializable

/**
 * Data class representing detailed information about a mission.
 */
@Serializable
data class MissionInfo(
    val name: String,
    val deploymentMap: String? = null,
    val deploymentMapDescription: String? = null,
    val description: String,
    val specialRules: String? = null,           // Special rules
    val forceDispositionContext: String? = null, // Force disposition context
    val abilities: List<MissionAbilityInfo> = emptyList()
)
