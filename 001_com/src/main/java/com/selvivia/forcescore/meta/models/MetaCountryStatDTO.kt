/*
 * Serializable per-region summary; every field has a default, so decoding tolerates absent keys.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class MetaCountryStatDTO(
    val region: String = "",
    val armies: Int = 0,
    val topFaction: String = "",
    val topFactions: List<MetaCountryFactionDTO> = emptyList(),
)
