/*
 * Holds one serializable deployment layout: its zones, territories and objective points, each
 * defaulting to an empty list.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * Input may omit any property that has a default.
 */
@Serializable
data class W40k11eDeploymentPattern(
    val id: String,
    val name: String,
    val source: String? = null,
    val description: String = "",
    val zones: List<W40k11eZone> = emptyList(),
    val territories: List<W40k11eTerritory> = emptyList(),
    val objectives: List<W40k11ePoint> = emptyList()
)
