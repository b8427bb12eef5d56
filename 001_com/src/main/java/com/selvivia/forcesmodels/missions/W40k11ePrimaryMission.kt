/*
 * Bundles a primary mission's name, lore, objectives, actions and force disposition pairings as
 * one value.
 */
package com.selvivia.forcesmodels.missions

data class W40k11ePrimaryMission(
    val name: String,
    val lore: String,
    val objectives: List<W40k11eObjective>,
    val actions: List<W40k11eMissionAction>,
    val forceDispositionPairings: List<W40k11eForceDispositionPairing>
)
