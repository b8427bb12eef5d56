/*
 * Gathers the view model's current selections (mission, deployment map, objectives, stratagems,
 * roster and opponent) into a GamePlanRequest, hands it to generateWithAI and stores the returned
 * plan in _gamePlan. The work runs as a coroutine, so the function returns at once and callers
 * watch the state fields for the outcome. _isGenerating is raised first and always lowered at the
 * end. _errorMessage is cleared at the start and set if any step throws, including an unsupported
 * mission type.
 */
package com.selvivia.forcesmodels.viewmodels

import androidx.lifecycle.viewModelScope
import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import kotlinx.coroutines.launch

fun GamePlanViewModel.generateGamePlan(
    primaryObjectiveName: String
) {
    // The coroutine belongs to viewModelScope, so clearing the view model cancels any generation
    // still running.
    viewModelScope.launch {
        _isGenerating.value = true
        // Clearing the old error first means a message from an earlier failed run is not shown
        // during or after this attempt.
        _errorMessage.value = null

        try {
            // Build mission info from selected mission
            val mission = _selectedMission.value
            // The mission's type decides what is copied. PrimaryMissionData takes its deployment
            // map from a separate selection, while AoSBattleplanData supplies abilities instead. A
            // null or any other type reaches the else branch, which throws; the catch below turns
            // that into an error message.
            val missionInfo = when (mission) {
                is PrimaryMissionData -> {
                    // Because of the safe cast, a missing or differently typed map selection gives
                    // null for both the map name and its description instead of failing.
                    val deploymentMap = _selectedDeploymentMap.value as? DeploymentMapData
                    MissionInfo(
                        name = mission.name,
                        deploymentMap = deploymentMap?.name,
                        deploymentMapDescription = deploymentMap?.description,
                        description = mission.description,
                        specialRules = mission.specialRules
                    )
                }
                is AoSBattleplanData -> {
                    // No deploymentMap argument is passed here, so MissionInfo's default value for
                    // it applies.
                    MissionInfo(
                        name = mission.name,
                        deploymentMapDescription = null,
                        description = mission.description,
                        specialRules = mission.specialRules,
                        abilities = mission.abilities.map { ability ->
                            MissionAbilityInfo(
                                name = ability.name,
                                timing = ability.timing,
                                effect = ability.effect,
                                usedBy = ability.usedBy
                            )
                        }
                    )
                }
                else -> throw IllegalStateException("Invalid mission type")
            }

            // Get primary objective description
            val primaryDescription = getPrimaryObjectiveDescription(primaryObjectiveName)

            // Build objectives info
            val objectivesInfo = ObjectivesInfo(
                primary = primaryObjectiveName,
                primaryDescription = primaryDescription,
                secondaries = _selectedSecondaries.value.map { it.name },
                battleTactics = _selectedBattleTactics.value.map { it.name }
            )

            // Build stratagem info from available stratagems
            val stratagemInfos = _availableStratagems.value.map { stratagem ->
                StratagemInfo(
                    name = stratagem.name,
                    cp = stratagem.cpCost,
                    phase = stratagem.phase.ifEmpty { "Any" },
                    description = stratagem.descriptionPlain
                )
            }

            // Build the request
            val request = GamePlanRequest(
                rosterSummary = _rosterSummary.value,
                armyFaction = _armyFaction.value,
                detachment = _detachment.value,
                mission = missionInfo,
                objectives = objectivesInfo,
                enemyArmy = _enemyArmy.value,
                pointsLimit = _pointsLimit.value,
                gameSystem = _gameSystem.value,
                availableStratagems = stratagemInfos
            )

            // Generate game plan
            val gamePlan = generateWithAI(request)
            // The plan is only written on success, so after a failure _gamePlan still holds
            // whatever value it had before.
            _gamePlan.value = gamePlan

        } catch (e: Exception) {
            // Every exception from building the request or from generation ends here. If e.message
            // is null, the text reads "null" after the prefix.
            _errorMessage.value = "Failed to generate game plan: ${e.message}"
        } finally {
            // Because this is in finally, the generating flag drops on success, on failure and on
            // cancellation alike.
            _isGenerating.value = false
        }
    }
}
