/*
 * Carries one unit-partner pair's casual and tournament conditional values, tournament baseline, a
 * stored validation flag and a sample size.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key gives an empty string, zero or
 * false.
 */
@Serializable
data class BCPSynergyValidationPairDTO(
    val unit: String = "",
    val partner: String = "",
    val casualConditional: Double = 0.0,
    val tournamentConditional: Double = 0.0,
    val tournamentBaseline: Double = 0.0,
    val validatesAboveBaseline: Boolean = false,
    val sampleSize: Int = 0,
)
