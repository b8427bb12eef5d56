/*
 * Holds one primary mission decoded with kotlinx.serialization, where name and lore go through
 * LocalizedTextSerializer to plain strings.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the input become empty strings, null or
 * empty lists.
 */
@Serializable
data class GameDatacardsPrimaryMission(
    val id: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val name: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val lore: String = "",
    val detachment: String? = null,
    val objectives: List<GameDatacardsObjective> = emptyList(),
    val actions: List<GameDatacardsMissionAction> = emptyList(),
    val forceDispositions: List<GameDatacardsPrimaryForceDisposition> = emptyList(),
)
