package com.selvivia.forcesmodels.viewmodels

import kotlinx.serialization.Serializable

/**
 * Phase fields default to null, so serialized input may omit them without failing decoding.
 */
@Serializable
data class TurnPlan(
    val turn: Int,
    val objectives: String,
    val keyActions: List<String>,
    // Explicit mini-plan for this battle round; these fields are optional
    val movementPhase: String? = null,
    val shootingPhase: String? = null,
    val combatPhase: String? = null,
    val scoring: String? = null,
    val keyStratagems: String? = null
)
