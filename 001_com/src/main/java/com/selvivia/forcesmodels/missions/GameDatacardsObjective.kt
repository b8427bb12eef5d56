/*
 * Holds one mission objective, whose name and when-text are decoded through
 * LocalizedTextSerializer, along with its scoring entries.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any field is absent.
 */
@Serializable
data class GameDatacardsObjective(
    val id: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val name: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val whenText: String = "",
    val scoring: List<GameDatacardsObjectiveScoring> = emptyList()
)
