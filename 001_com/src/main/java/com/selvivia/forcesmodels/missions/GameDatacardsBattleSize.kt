/*
 * Holds one battle size's settings as a serializable record, with the name handled by
 * LocalizedTextSerializer and every limit optional.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits it, and missing limits stay
 * null.
 */
@Serializable
data class GameDatacardsBattleSize (
    val id: String = "",
    @Serializable(with = LocalizedTextSerializer::class) val name: String = "",
    val pointsLimit: Int? = null,
    val enhancementLimit: Int? = null,
    val detachmentPointsLimit: Int? = null,
    val duplicateUnitLimit: Int? = null,
)
