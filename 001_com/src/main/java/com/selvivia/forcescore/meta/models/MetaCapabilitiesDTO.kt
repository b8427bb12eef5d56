/*
 * Serializable feature flags and editions for a game system; absent fields decode to empty or
 * false.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class MetaCapabilitiesDTO(
    val gameSystem: String = "",
    val tournaments: Boolean = false,
    val editions: List<String> = emptyList(),
    val synergyValidation: Boolean = false
)
