/*
 * Describes one mission action as three text fields, each decoded through LocalizedTextSerializer
 * and set to an empty string when its key is absent.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

@Serializable
data class GameDatacardsMissionAction(
    @Serializable(with = LocalizedTextSerializer::class)
    val name: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val startsText: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val effect: String = "",
)
