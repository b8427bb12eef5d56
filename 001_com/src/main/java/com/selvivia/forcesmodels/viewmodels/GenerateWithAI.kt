/*
 * Converts a GamePlanRequest into a system prompt and a user prompt with PromptGenerator, passes
 * both to callOpenAI on the IO dispatcher, and then hands the user prompt and the reply to
 * parseGamePlan. Parsing runs after the withContext block, back on the caller's dispatcher.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.ai.PromptGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GamePlanViewModel.generateWithAI(request: GamePlanRequest): GamePlan {
    // The block returns the prompt and the reply as a Pair, which is destructured here so both are
    // still available after leaving the IO context.
    val (userPrompt, response) = withContext(Dispatchers.IO) {
        try {
            val systemPrompt = PromptGenerator.getGamePlanSystemPrompt()

            // Convert StratagemInfo list to PromptGenerator format
            val stratagems = request.availableStratagems.map { strat ->
                PromptGenerator.StratagemInfo(strat.name, strat.cp, strat.phase, strat.description)
            }

            // The mission's deployment fields can be null here, as they are for AoS battleplans.
            val userPrompt = PromptGenerator.getGamePlanUserPrompt(
                gameSystem = request.gameSystem,
                armyFaction = request.armyFaction,
                detachment = request.detachment,
                pointsLimit = request.pointsLimit,
                rosterSummary = request.rosterSummary,
                missionName = request.mission.name,
                deploymentMap = request.mission.deploymentMap,
                deploymentMapDescription = request.mission.deploymentMapDescription,
                missionDescription = request.mission.description,
                missionSpecialRules = request.mission.specialRules,
                missionAbilities = request.mission.abilities,
                primaryObjective = request.objectives.primary,
                primaryObjectiveDescription = request.objectives.primaryDescription,
                secondaryObjectives = request.objectives.secondaries,
                battleTactics = request.objectives.battleTactics,
                enemyArmy = request.enemyArmy,
                availableStratagems = stratagems
            )

            val result = callOpenAI(systemPrompt, userPrompt, "gpt-4o-mini", 8000)
            // The user prompt is paired with the reply because parseGamePlan takes both.
            return@withContext Pair(userPrompt, result)
        } catch (e: Exception) {
            // Any failure while building prompts or during the call is rethrown as a plain
            // Exception that keeps only the original message. Callers therefore cannot tell the
            // cause apart by exception type.
            throw Exception("Failed to generate game plan: ${e.message}")
        }
    }

    // Turn the model's reply into a game plan
    return parseGamePlan(userPrompt, response)
}
