/*
 * Holds one mission twist decoded by kotlinx.serialization.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

@Serializable
data class GameDatacardsMissionTwist(
    val id: String = "",
    @Serializable(LocalizedTextSerializer::class) val name: String = "",
    @Serializable(LocalizedTextSerializer::class) val lore: String = "",
    @Serializable(LocalizedTextSerializer::class) val rules: String = ""
)
