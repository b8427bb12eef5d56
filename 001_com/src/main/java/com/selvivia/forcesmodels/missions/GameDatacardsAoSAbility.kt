package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * Ability from the "GameDatacardsAoS" export data.
 */
@Serializable
data class GameDatacardsAoSAbility(
    val id: String = "",
    val name: String = "",
    val phase: String = "",

    // Optional so entries without it still parse.
    val phaseDetails: String? = null,
    val effect: String = "",
    val usedBy: String? = null,
)
