/*
 * Describes a serializable datacards preset with an id, a localized name, and an optional layout
 * and deployment.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

/**
 * The default values let decoding succeed when input omits any of these fields.
 */
@Serializable
data class GameDatacardsPreset(
    val id: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val name: String = "",
    val layout: String? = null,
    val deployment: String? = null,
)
