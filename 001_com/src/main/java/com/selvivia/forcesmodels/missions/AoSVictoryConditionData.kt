/*
 * Pairs a victory condition's type and requirement with an optional point difference.
 */
package com.selvivia.forcesmodels.missions

data class AoSVictoryConditionData(
    val type: String,
    val requirement: String,
    val pointDifference: Int? = null,
)
