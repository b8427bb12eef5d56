/*
 * Serializable secondary mission: name, lore and description are read through
 * LocalizedTextSerializer, and every field has a default, so absent keys decode to empty values.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

@Serializable
data class GameDatacardsSecondaryMission(
    val id: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val name: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val lore: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val description: String = "",
    val objectives: List<GameDatacardsObjective> = emptyList(),
    val actions: List<GameDatacardsMissionAction> = emptyList(),
) {
    /**
     * True when any objective has a scoring entry whose scoringType is exactly "fixed"; false when
     * there are no objectives or none of them has scoring.
     */
    fun isFixedEligible(): Boolean =
        objectives.any { obj -> obj.scoring.any { it.scoringType == "fixed" } }
}
