/*
 * Extends GamePlanViewModel with the suspend routine that turns its current selection state into
 * one gameplan request and publishes the outcome through its state flows. It reads the chosen
 * mission, deployment map, secondaries, battle tactics, stratagems and roster fields, then hands
 * the assembled request to generateWithAI. The plan goes into _gamePlan and, for game-linked
 * rosters, to gamePlanHistoryRepository. _isGenerating brackets the whole run, and _errorMessage
 * is cleared at the start and set only if a step throws.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.ai.PromptGenerator
import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import kotlin.coroutines.cancellation.CancellationException

/**
 * Assembles the typed [GamePlanRequest] from the user's confirmed gameplan inputs, runs the AI
 * generation, persists the result (when this roster came from a game), and surfaces any failure.
 */
internal suspend fun GamePlanViewModel.runGamePlanGeneration(primaryObjectiveName: String) {
    _isGenerating.value = true
    // Clearing the message before any work means a retry does not keep showing the previous
    // failure.
    _errorMessage.value = null

    try {
        // The mission's runtime type picks the context shape: a PrimaryMissionData gets the
        // deployment map and disposition context, while an AoSBattleplanData gets battlefield
        // context and its abilities. Anything else, null included, throws, and the catch below
        // turns that into the error message.
        val missionInfo = when (val m = _selectedMission.value) {
            is PrimaryMissionData -> {
                val deploymentMap = _selectedDeploymentMap.value
                MissionInfo(
                    name = m.name,
                    deploymentMap = deploymentMap?.name,
                    deploymentMapDescription = deploymentMap?.description,
                    description = m.description,
                    specialRules = m.specialRules,
                    forceDispositionContext = buildDispositionContext()
                )
            }
            is AoSBattleplanData -> MissionInfo(
                name = m.name,
                deploymentMapDescription = null,
                description = GamePlanMissionContext.aosBattlefieldContext(m),
                specialRules = m.specialRules,
                abilities = m.abilities.map {
                    MissionAbilityInfo(it.name, it.timing, it.effect, it.usedBy)
                }
            )
            else -> throw IllegalStateException("Invalid mission type")
        }

        // This is null for AoS battleplans, so their primaryActions come out as an empty list.
        val primaryMissionData = _selectedMission.value as? PrimaryMissionData

        val objectives = ObjectivesInfo(
            primary = primaryObjectiveName,
            primaryDescription = GamePlanMissionContext.primaryDescription(_selectedMission.value),
            primaryScoring = GamePlanMissionContext.primaryScoring(_selectedMission.value),
            primaryActions = primaryMissionData?.actions ?: emptyList(),
            primaryVpGameCap = matrixVpGameCap,
            primaryVpRoundCap = matrixVpRoundCap,
            secondaries = _selectedSecondaries.value.map { it.name },
            battleTactics = _selectedBattleTactics.value.map { it.name }
        )

        val stratagemInfos = _availableStratagems.value.map { strat ->
            StratagemInfo(
                name = strat.name,
                cp = strat.cpCost,
                phase = strat.phase.ifEmpty { "Any" },
                description = strat.getDescriptionPlain()
            )
        }

        val request = GamePlanRequest(
            rosterSummary = _rosterSummary.value,
            armyFaction = _armyFaction.value,
            detachment = _detachment.value,
            mission = missionInfo,
            objectives = objectives,
            enemyArmy = _enemyArmy.value,
            pointsLimit = _pointsLimit.value,
            gameSystem = _gameSystem.value,
            availableStratagems = stratagemInfos
        )

        val plan = generateWithAI(request)
        _gamePlan.value = plan

        // Persist the generated plan against the game it came from; skipped when the roster
        // wasn't opened from a game. A persistence failure is only logged.
        val gameId = contextGameId
        // Both values are read once into locals, so the null check and the save call see the same
        // values.
        val path = rosterFilePath
        if (gameId != null && path != null) {
            runCatching {
                gamePlanHistoryRepository.save(
                    request,
                    plan,
                    _rawResponse.value ?: "",
                    path,
                    gameId,
                    PromptGenerator.ModelConfig.GAME_PLAN_MODEL
                )
            }.onFailure {
                ForcesLog.d("[GamePlanViewModel] Failed to persist game plan: ${it.message}")
            }
        }
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so this clause must stay ahead of the
        // general one. Otherwise a cancelled coroutine would be reported as a generation failure
        // instead of propagating.
        throw e
    } catch (e: Exception) {
        _errorMessage.value = "Failed to generate game plan: ${e.message}"
    } finally {
        // This runs on success, failure and cancellation alike, so the generating flag can never
        // be left stuck at true.
        _isGenerating.value = false
    }
}
