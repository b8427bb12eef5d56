/*
 * Holds a unit name, an army count and a list of loadout options.
 */
package com.selvivia.forcesmodels.network

import com.selvivia.forcescore.meta.models.UnitLoadoutOptionDTO
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes each property under its own name by default.
 */
@Serializable
data class UnitLoadoutSuggestions(
    val unitName: String,
    val armiesWithUnit: Int,
    val topLoadouts: List<UnitLoadoutOptionDTO>,
)
