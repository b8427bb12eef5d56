package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.ai.PromptGenerator
import kotlin.coroutines.cancellation.CancellationException

/**
 * Game plan generation — builds the prompt (with the prompt-fits-the-budget
 * logic: drop trailing stratagems + truncate the roster summary), then calls
 * OpenAI via [callOpenAI]. Returns the built prompt alongside the raw AI
 * response.
 */
internal suspend fun GamePlanViewModel.requestGamePlan(request: GamePlanRequest): Pair<String, String> {
    // Measured in String.length characters, not tokens.
    val promptBudget = 40000

    // 1. Build system + user prompts
    val systemPrompt = PromptGenerator.getGamePlanSystemPrompt(request.gameSystem)
    val stratagemInfos = request.availableStratagems.map { s ->
        PromptGenerator.StratagemInfo(
            name = s.name,
            cp = s.cp,
            phase = s.phase,
            description = s.description
        )
    }

    // Builds the user prompt for the given roster summary and stratagem list.
    fun buildUserPrompt(rosterSummary: String, strats: List<PromptGenerator.StratagemInfo>): String =
        PromptGenerator.getGamePlanUserPrompt(
            gameSystem = request.gameSystem,
            armyFaction = request.armyFaction,
            detachment = request.detachment,
            pointsLimit = request.pointsLimit,
            rosterSummary = rosterSummary,
            missionName = request.mission.name,
            deploymentMap = request.mission.deploymentMap,
            deploymentMapDescription = request.mission.deploymentMapDescription,
            missionDescription = request.mission.description,
            missionSpecialRules = request.mission.specialRules,
            forceDispositions = request.mission.forceDispositionContext,
            missionAbilities = request.mission.abilities,
            primaryObjective = request.objectives.primary,
            primaryObjectiveDescription = request.objectives.primaryDescription,
            primaryScoring = request.objectives.primaryScoring,
            primaryActions = request.objectives.primaryActions,
            primaryVpGameCap = request.objectives.primaryVpGameCap,
            primaryVpRoundCap = request.objectives.primaryVpRoundCap,
            secondaryObjectives = request.objectives.secondaries,
            battleTactics = request.objectives.battleTactics,
            availableStratagems = strats,
            enemyArmy = request.enemyArmy
        )

    // Drop trailing stratagems until the prompt without a roster summary fits,
    // leaving room for at least a minimal roster summary.
    val minRosterReserve = 200  // absolute floor for the roster summary slot
    var strats = stratagemInfos
    // Stops once the stratagem-only prompt fits in 39,800 chars (40,000 minus the 200 reserve), or
    // the list is empty. Each pass rebuilds the whole prompt, and only the last stratagem is
    // dropped each time.
    while (strats.isNotEmpty() &&
        buildUserPrompt(rosterSummary = "", strats = strats).length > promptBudget - minRosterReserve
    ) {
        strats = strats.dropLast(1)
    }
    if (strats.size < stratagemInfos.size) {
        val dropped = stratagemInfos.size - strats.size
        ForcesLog.d("[GamePlanViewModel] Dropped $dropped trailing stratagem(s) so the block fits the $promptBudget-char budget")
    }

    // Pass 2: build the final prompt with the full roster summary, then truncate
    // the summary if the assembled prompt is still over budget. The stratagem list
    // is not touched here.
    val openingPrompt = buildUserPrompt(rosterSummary = request.rosterSummary, strats = strats)
    val userPrompt = if (openingPrompt.length <= promptBudget) {
        openingPrompt
    } else {
        // Compute how much room is left for the roster summary given everything
        // else fixed in the prompt.
        val promptWithoutSummary = buildUserPrompt(rosterSummary = "", strats = strats)
        val summarySlot = promptBudget - promptWithoutSummary.length

        // summarySlot can be zero or negative when the rest of the prompt fills the budget. With
        // 39,500 chars of overhead, slot=500 and up to 500 summary chars, notice included, are kept.
        val truncatedSummary: String = if (summarySlot > minRosterReserve) {
            // Trim the summary at the last unit boundary ("\n- ") that fits.
            val candidate = request.rosterSummary.take(summarySlot - "\n[Roster summary truncated to fit]".length)
            val lastNewline = candidate.lastIndexOf("\n- ")
            // Cuts at a unit boundary only past the 200-char floor; otherwise keeps the full
            // candidate, even if it ends mid-unit.
            val cutAt = if (lastNewline > minRosterReserve) lastNewline else candidate.length
            candidate.substring(0, cutAt) + "\n[Roster summary truncated to fit]"
        } else {
            "[Roster summary omitted to preserve stratagem details]"
        }

        ForcesLog.d(
            "[GamePlanViewModel] Prompt ${openingPrompt.length} chars > $promptBudget; " +
                "trimmed roster summary (overhead=${promptWithoutSummary.length}, available=$summarySlot)"
        )
        buildUserPrompt(rosterSummary = truncatedSummary, strats = strats)
    }

    // The truncation notice is counted against summarySlot; should the rebuilt prompt still run
    // over, this cut drops the tail of the prompt whatever it contains.
    val finalPrompt = if (userPrompt.length > promptBudget) {
        // Last resort: hard truncate to the budget.
        userPrompt.take(promptBudget)
    } else {
        userPrompt
    }

    // 2. Call OpenAI
    return try {
        val rawJson = callOpenAI(
            systemPrompt,
            finalPrompt,
            PromptGenerator.ModelConfig.GAME_PLAN_MODEL,
            PromptGenerator.ModelConfig.GAME_PLAN_MAX_TOKENS
        )
        // Returns the prompt actually sent, which may differ from the untrimmed one.
        Pair(finalPrompt, rawJson)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure is rethrown as a plain Exception carrying the original as its cause.
        throw Exception("Failed to generate game plan: ${e.message}", e)
    }
}
