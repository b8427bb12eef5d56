/*
 * Holds one battleplan as a serializable value with names, scoring text and an optional twist.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so decoding accepts input that omits any key.
 */
@Serializable
data class GameDatacardsAoSBattleplan(
    val id: String              = "",
    val name: String            = "",
    val subtitle: String        = "",
    val twist: GameDatacardsAoSTwist? = null,
    val scoring: String         = ""
)
