/*
 * Holds one matched primary mission with the deduplicated presets its matching pairings recommend.
 */
package com.selvivia.forcesmodels.missions

data class W40k11eMissionMatch(
    val mission: W40k11ePrimaryMission,
    val recommendedPresets: List<String>,
)
