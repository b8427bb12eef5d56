/*
 * Holds one datacard layout record for kotlinx.serialization: an id, a name and three optional
 * image references.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any key still decodes; name is read through
 * LocalizedTextSerializer.
 */
@Serializable
data class GameDatacardsLayout(
    val id: String = "",
    @Serializable(with = LocalizedTextSerializer::class) val name: String = "",
    val baseImage: String? = null,
    val measurementImage: String? = null,
    val cdnImage: String? = null,
)
