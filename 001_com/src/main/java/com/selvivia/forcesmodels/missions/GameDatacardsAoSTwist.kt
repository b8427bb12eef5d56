/*
 * Serializable twist record holding text and abilities, both of which are empty when absent from
 * the input.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

@Serializable
data class GameDatacardsAoSTwist(
    val text: String = "",
    val abilities: List<GameDatacardsAoSAbility> = emptyList()
)
