/*
 * Serializable faction name with its podium count, listed in BCPCountryStatDTO.topFactions.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

@Serializable
data class BCPCountryTopFactionDTO(
    val factionName: String,
    val podiums: Int
)
