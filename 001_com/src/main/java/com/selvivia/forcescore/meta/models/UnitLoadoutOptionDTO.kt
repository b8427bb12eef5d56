/*
 * Serializable record pairing a loadout option name with the share of armies that field its unit.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class UnitLoadoutOptionDTO(
    val name: String,
    val percentOfArmiesWithUnit: Float
)
