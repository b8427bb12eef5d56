/*
 * Immutable aggregate of one mission set: its id and name plus lists of battle sizes, deployments,
 * dispositions, twists, primary and secondary missions and presets.
 */
package com.selvivia.forcesmodels.missions

data class W40k11eMissions(
    val id: String,
    val name: String,
    val battleSizes: List<W40k11eBattleSize>,
    val deployments: List<String>,
    val forceDispositions: List<String>,
    val missionTwists: List<W40k11eMissionTwist>,
    val primaryMissions: List<W40k11ePrimaryMission>,
    val secondaryMissions: List<W40k11eSecondaryMission>,
    val presets: List<W40k11eMissionPreset>
)
