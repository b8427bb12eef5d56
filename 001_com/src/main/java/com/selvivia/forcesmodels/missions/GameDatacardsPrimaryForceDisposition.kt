/*
 * Serializable holder of optional friendly and opposition strings and preset names, whose missing
 * fields default to null or an empty list.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

@Serializable
data class GameDatacardsPrimaryForceDisposition(
    val friendly: String? = null,
    val opposition: String? = null,
    val recommendedPresets: List<String> = emptyList(),
)
