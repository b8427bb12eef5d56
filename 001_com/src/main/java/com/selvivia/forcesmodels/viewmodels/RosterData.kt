package com.selvivia.forcesmodels.viewmodels

/**
 * Roster data: game system, forces, costs and the raw XML content.
 */
data class RosterData(
    val gameSystemId: String? = null,
    val forces: List<ForceData>? = null,
    val costs: List<CostData>? = null,
    val xmlContent: String? = null
)
