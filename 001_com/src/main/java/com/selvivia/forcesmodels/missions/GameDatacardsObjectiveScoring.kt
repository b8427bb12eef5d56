/*
 * Describes how a mission objective scores; every field has a default, so kotlinx decoding
 * tolerates missing keys.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

/**
 * Only scoringCriteria uses a custom serializer, LocalizedTextSerializer.
 */
@Serializable
data class GameDatacardsObjectiveScoring(
    val victoryPoints: Int? = null,
    val scoringType: String? = null,
    val victoryPointsCap: Int? = null,
    val isMutuallyExclusive: Boolean = false,
    val inputType: String? = null,
    @Serializable(with = LocalizedTextSerializer::class)
    val scoringCriteria: String = ""
)
