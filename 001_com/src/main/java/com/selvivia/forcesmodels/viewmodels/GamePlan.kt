/*
 * Serializable game plan combining strategy, deployment, scoring and counterplay text with
 * per-turn plans, unit roles, synergies and stratagem usages.
 */
package com.selvivia.forcesmodels.viewmodels

import kotlinx.serialization.Serializable

/**
 * Only additionalNotes has a default, so it is the only field that may be missing when decoding.
 */
@Serializable
data class GamePlan(
    val overallStrategy: String,
    val deploymentAdvice: String,
    val turnByTurnPlan: List<TurnPlan>,
    val unitRoles: List<UnitRole>,
    val synergies: List<String>,
    val keyStratagems: List<StratagemUsage>,
    val scoringStrategy: String,
    val counterplayTips: String,
    val additionalNotes: String? = null
)
