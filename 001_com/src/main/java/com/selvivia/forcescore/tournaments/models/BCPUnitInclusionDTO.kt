/*
 * Holds one unit's counts and percentages for all lists and for top-quartile lists.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys, filling empty or zero values.
 */
@Serializable
data class BCPUnitInclusionDTO(
    val canonicalUnitID: String = "",
    val allListsCount: Int = 0,
    val allListsPercent: Double = 0.0,
    val topQuartileCount: Int = 0,
    val topQuartilePercent: Double = 0.0,
    val deltaPercent: Double = 0.0
)
