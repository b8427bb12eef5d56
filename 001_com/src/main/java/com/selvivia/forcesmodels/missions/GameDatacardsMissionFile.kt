/*
 * Models one mission file for kotlinx.serialization, nesting lists of battle sizes, deployments,
 * force dispositions, twists, primary and secondary missions and presets under optional score and
 * cap limits.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.stratagems.LocalizedTextSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to an empty string, null,
 * false or an empty list; name is read through LocalizedTextSerializer into a plain String.
 */
@Serializable
data class GameDatacardsMissionFile(
    val id: String = "",
    @Serializable(with = LocalizedTextSerializer::class)
    val name: String = "",
    val source: String? = null,
    val isCombatPatrol: Boolean = false,
    val battleReadyArmyPointModifier: Int? = null,
    val fixedSecondaryMissionCapLimit: Int? = null,
    val primaryMissionScoreBattleRoundLimit: Int? = null,
    val primaryMissionScoreGameLimit: Int? = null,
    val secondaryMissionScoreBattleRoundLimit: Int? = null,
    val secondaryMissionScoreGameLimit: Int? = null,
    val battleSizes: List<GameDatacardsBattleSize> = emptyList(),
    val deployments: List<GameDatacardsNamed> = emptyList(),
    val forceDispositions: List<GameDatacardsNamed> = emptyList(),
    val missionTwists: List<GameDatacardsMissionTwist> = emptyList(),
    val primaryMissions: List<GameDatacardsPrimaryMission> = emptyList(),
    val secondaryMissions: List<GameDatacardsSecondaryMission> = emptyList(),
    val presets: List<GameDatacardsPreset> = emptyList(),
)
