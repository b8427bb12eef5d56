package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcesmodels.GameSystem
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GamePlanPromptBudgetTest {
    /** Sends nothing: the AI's answer is not what these rules are about. */
    private class NoHostGamePlanViewModel : GamePlanViewModel() {
        override suspend fun getApiKey(): String? = null
        override suspend fun executeHttpPost(url: String, apiKey: String, requestBody: ChatCompletionRequest) = error("no host")
        override suspend fun callOpenAI(systemPrompt: String, userPrompt: String, model: String, maxTokens: Int) = ""
    }

    private fun request(units: Int, missionText: String = "Hold the objectives.") = GamePlanRequest(
        rosterSummary = (1..units).joinToString("\n") { "- Unit $it: ten models with bolt rifles, grenades and a banner" },
        armyFaction = "Made-Up Faction",
        mission = MissionInfo(name = "Take and Hold", description = missionText),
        objectives = ObjectivesInfo(primary = "Take and Hold"),
        enemyArmy = "Orks",
        pointsLimit = 2000,
        gameSystem = GameSystem.warhammer40k10thEdition,
        availableStratagems = (1..3).map { StratagemInfo("Stratagem $it", 1, "Any", "Re-roll one hit roll for a unit that shot this phase.") },
    )

    @Test
    fun thePromptKeepsToItsBudgetByCuttingTheRosterSummary(): Unit = runBlocking {
        System.setProperty("user.home", Files.createTempDirectory("game-plan-home").toString())
        AppDatabaseHolder.initialize()
        val vm = NoHostGamePlanViewModel()

        // A long roster is cut at a unit boundary; the stratagems stay.
        val (rosterCut, _) = vm.requestGamePlan(request(units = 2000))
        assertTrue(rosterCut.length <= 40000)
        assertTrue("- Unit 1: " in rosterCut && "[Roster summary truncated to fit]" in rosterCut && "Stratagem 3" in rosterCut)

        // With no room left for it the roster is left out, and the prompt is cut at the budget.
        val (rosterOmitted, _) = vm.requestGamePlan(request(units = 5, missionText = "Hold the objectives. ".repeat(2000)))
        assertEquals(40000, rosterOmitted.length)
        assertTrue("[Roster summary omitted to preserve stratagem details]" in rosterOmitted && "- Unit 1: " !in rosterOmitted)

        // A short request goes as it is.
        val (whole, _) = vm.requestGamePlan(request(units = 5))
        assertTrue("- Unit 5: " in whole && "truncated" !in whole)
    }
}
