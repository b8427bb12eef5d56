/*
 * Holds the decoded layouts with an optional source and count; the defaults let any missing key
 * decode.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

@Serializable
data class GameDatacardsLayoutFile(
    val source: String? = null,
    val layoutCount: Int? = null,
    val layouts: List<GameDatacardsLayout> = emptyList(),
)
