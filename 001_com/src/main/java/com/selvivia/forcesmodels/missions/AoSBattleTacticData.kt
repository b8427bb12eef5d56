/*
 * Describes a serializable battle tactic card; its card details and requirements are optional.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * When decoding, missing defaulted fields become null, and victoryPoints becomes 1.
 */
@Serializable
data class AoSBattleTacticData(
    val id: String,
    val name: String,
    val category: String,
    val cardNumber: Int,
    val cardId: String? = null,
    val cardName: String? = null,
    val description: String,
    val requirements: String? = null,
    val victoryPoints: Int = 1
)
