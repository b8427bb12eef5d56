/*
 * Pairs an id with a name read through LocalizedTextSerializer; both default to empty strings when
 * absent.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

@Serializable
data class GameDatacardsNamed(
    val id: String = "",
    @Serializable(LocalizedTextSerializer::class) val name: String = ""
)
