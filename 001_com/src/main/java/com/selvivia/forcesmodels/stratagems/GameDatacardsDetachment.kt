package com.selvivia.forcesmodels.stratagems

import kotlinx.serialization.Serializable

/**
 * A detachment. The [faction] ID may be null.
 */
@Serializable
data class GameDatacardsDetachment(
    val id: String? = null,
    @Serializable(with = LocalizedTextSerializer::class)
    val name: String = "",
    val faction: String? = null,
)
