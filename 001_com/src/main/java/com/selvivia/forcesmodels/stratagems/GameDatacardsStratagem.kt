/*
 * Holds one stratagem record read with kotlinx.serialization, passing its text fields through
 * LocalizedTextSerializer and mapping its snake_case detachment and faction keys to camelCase
 * properties.
 */
package com.selvivia.forcesmodels.stratagems

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a record missing any key still decodes, giving an empty string,
 * zero, an empty list or null; when is backticked because it is a Kotlin keyword.
 */
@Serializable
data class GameDatacardsStratagem(
    val id: String = "",
    @Serializable(with = LocalizedTextSerializer::class) val name: String = "",
    val cost: Int = 0,
    val turn: String = "",
    val type: String = "",
    val phase: List<String> = emptyList(),
    @Serializable(with = LocalizedTextSerializer::class) val target: String = "",
    @Serializable(with = LocalizedTextSerializer::class) val `when`: String = "",
    @Serializable(with = LocalizedTextSerializer::class) val effect: String = "",
    @Serializable(with = LocalizedTextSerializer::class) val restrictions: String = "",
    @Serializable(with = LocalizedTextSerializer::class) val fluff: String = "",
    val detachment: String? = null,
    @SerialName("detachment_id") val detachmentId: String? = null,
    @SerialName("detachment_faction") val detachmentFaction: String? = null,
    @SerialName("faction_id") val factionId: String? = null,
    val source: String? = null
)
