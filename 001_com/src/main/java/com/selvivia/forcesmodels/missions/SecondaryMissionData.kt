/*
 * Immutable record of a secondary mission, with its category, optional restrictions, an optional
 * faction and a victory-point range.
 */
package com.selvivia.forcesmodels.missions

data class SecondaryMissionData(
    val id: String,
    val name: String,
    val category: String,
    val description: String,
    val objectives: String? = null,
    val scoringMethod: String? = null,
    val minVP: Int = 0,
    val maxVP: Int = 15,
    val actions: List<String>? = null,
    val restrictions: String? = null,
    val faction: String? = null
)
