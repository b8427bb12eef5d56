/*
 * Holds one faction's decoded data: identity, optional source, and its detachment and stratagem
 * lists.
 */
package com.selvivia.forcesmodels.stratagems

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of these
 * keys.
 */
@Serializable
data class GameDatacardsFactionFile(
    val id: String? = null,
    val name: String = "",
    val source: String? = null,
    val detachments: List<GameDatacardsDetachment> = emptyList(),
    val stratagems: List<GameDatacardsStratagem> = emptyList(),
)
