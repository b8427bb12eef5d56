/*
 * Holds one podium result (event, end date, country, placing, faction, detachment, icon and color)
 * as a kotlinx.serialization data class.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key; a missing placing
 * becomes 0 and missing optional text becomes null.
 */
@Serializable
data class BCPPodiumDTO(
    val eventName: String = "",
    val eventEndDate: String = "",
    val country: String = "",
    val countryCode: String? = null,
    val placing: Int = 0,
    val factionName: String? = null,
    val detachmentName: String? = null,
    val icon: String? = null,
    val color: String? = null
)
