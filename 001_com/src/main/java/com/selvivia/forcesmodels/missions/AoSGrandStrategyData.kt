/*
 * Serializable grand strategy record whose victory points default to 3 when omitted.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

@Serializable
data class AoSGrandStrategyData(
    val id: String,
    val name: String,
    val description: String,
    val requirements: String,
    val victoryPoints: Int = 3
)
