/*
 * Shaped like the primary mission, but with a description added and no force disposition pairings.
 */
package com.selvivia.forcesmodels.missions

data class W40k11eSecondaryMission(
    val name: String,
    val lore: String,
    val description: String,
    val objectives: List<W40k11eObjective>,
    val actions: List<W40k11eMissionAction>
)
