/*
 * Checks the missions and scoring view models built by the reference and games jobs: missions are
 * fetched from a StubServerProcess and scoring runs on a game saved in DesktopApp's database. The
 * 11th edition pack is read three ways: through W40k11eMissionsViewModel, UnifiedMissionsViewModel
 * and ScoringConfigurationCatalog. Loading is asynchronous, so every test waits on StateFlows
 * through awaitState instead of reading values once.
 */
package com.selvivia.forcescore.desktop

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.missions.MissionSourceStatus
import com.selvivia.forcesmodels.missions.W40k11eMissionAdapter
import com.selvivia.forcesmodels.scoring.ScoringConfigurationCatalog
import com.selvivia.forcesmodels.scoring.ScoringSessionStatus
import com.selvivia.forcesmodels.viewmodels.UnifiedMissionsViewModel
import com.selvivia.forcesmodels.viewmodels.W40k11eMissionsViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Missions and scoring as referenceJobs() and gamesJobs() build their view models. */
class ReferenceAndGamesJobsTest {
    /**
     * Runs when each test instance is created, before its test method, so every test gets its own
     * empty home and an initialised database.
     */
    init {
        System.setProperty("user.home", Files.createTempDirectory("reference-games-home").toString())
        AppDatabaseHolder.initialize()
    }

    /**
     * A StateFlow hands its current value to first at once, so a state that already matches
     * returns without waiting; otherwise the wait fails after 60 seconds.
     */
    private suspend fun <T> StateFlow<T>.awaitState(predicate: (T) -> Boolean): T = withTimeout(60_000) { first(predicate) }

    @Test
    fun missionPackIsFetchedShownAndBecomesThe11thEditionScoringRuleset(): Unit = runBlocking {
        StubServerProcess().use {
            val vm = W40k11eMissionsViewModel().also { it.loadData() }
            // missions stays null until the pack loads; the predicate excludes null, which the !!
            // relies on.
            val missions = vm.missions.awaitState { it != null }!!
            assertEquals(listOf("Hold the Centre"), W40k11eMissionAdapter.toPrimaryMissions(missions).map { it.name })
            // The missions-and-battleplans job lists the fetched pack when 11th edition is chosen.
            val unified = UnifiedMissionsViewModel().also { it.selectGameSystem(GameSystem.warhammer40k11thEdition) }
            // The unified view model loads by itself after selectGameSystem; the wait skips its
            // initial empty list.
            assertEquals(listOf("Hold the Centre"), withTimeout(10_000) { unified.w40kPrimaryMissions.first { it.isNotEmpty() } }.map { it.name })

            // The fetched pack is what the scoring catalogue reads for 11th edition.
            val version = ScoringConfigurationCatalog().rulesetsFor("warhammer40k11thEdition").single().versions.single()
            // Two categories, maximum scores 50 and 40 in that order; the secondary category
            // allows picking 2 sources, and no whole-game maximum is set.
            assertEquals(listOf(50, 40), version.categories.map { it.maximumScore })
            assertEquals(2, version.categories.single { it.id == "secondary" }.sourceSelectionLimit)
            assertEquals(listOf("secondary:scout:tactical"), version.sources.map { it.id })
            assertEquals(listOf("hold-centre"), version.missions.map { it.id })
            assertNull(version.gameMaximum)
        }
    }

    @Test
    fun aRandomMissionIsPickedFromThe11thEditionPackAndSummarised(): Unit = runBlocking {
        StubServerProcess().use {
            // The pack is loaded through the 11th edition view model before the unified one is
            // asked for it, the same order the first test uses.
            W40k11eMissionsViewModel().also { it.loadData() }.missions.awaitState { it != null }
            val unified = UnifiedMissionsViewModel().also { it.selectGameSystem(GameSystem.warhammer40k11thEdition) }
            unified.w40kPrimaryMissions.awaitState { it.isNotEmpty() }
            // The first test shows the pack has a single primary mission, so the random pick has
            // only one possible result.
            unified.generateRandomMission()
            assertEquals("Hold the Centre", withTimeout(10_000) { unified.selectedW40kPrimaryMission.first { it != null } }!!.name)
            // The summary may first be emitted without a primary mission, so the wait is for text
            // that contains one.
            assertTrue("Primary Mission: Hold the Centre" in withTimeout(10_000) { unified.missionSummary.first { "Primary Mission" in it } })
        }
    }

    @Test
    fun aPrimaryMissionsDescriptionIsItsOwnTextEvenWithAPipeInIt(): Unit = runBlocking {
        val page = "wahapedia/wh40k10ed/the-rules/chapter-approved-2025-26/index.html"
        // Before the server starts, the lambda rewrites the mission page in the directory it is
        // handed, so one description contains a pipe.
        StubServerProcess { data -> File(data, page).writeText(File(data, page).readText().replace("end of each round.", "end of each round | 5VP each.")) }.use {
            val unified = UnifiedMissionsViewModel().also { it.selectGameSystem(GameSystem.warhammer40k10thEdition) }
            val primaries = unified.w40kPrimaryMissions.awaitState { it.isNotEmpty() }
            val takeAndHold = primaries.single { it.name == "TAKE AND HOLD" }
            // The pipe comes back as a slash, and scoringMethod below still reads Progressive, so
            // the text after the pipe stayed in the description.
            assertEquals("Hold more objectives than your opponent at the end of each round / 5VP each.", takeAndHold.description)
            assertEquals("Progressive", takeAndHold.scoringMethod)
            assertEquals("Objectives dropped in the middle score double from round three.", primaries.single { it.name == "SUPPLY DROP" }.description)
        }
    }

    @Test
    fun clearingAllMissionDataShowsTheSourcesStatusAsEmpty(): Unit = runBlocking {
        StubServerProcess().use {
            val unified = UnifiedMissionsViewModel().also { it.selectGameSystem(GameSystem.warhammer40k10thEdition) }
            unified.w40k10eMissionsStatus.awaitState { it.hasData }
            unified.clearAllCache()
            // After clearAllCache the status equals a default-constructed MissionSourceStatus, not
            // merely one whose hasData is false.
            assertEquals(MissionSourceStatus(), withTimeout(10_000) { unified.w40k10eMissionsStatus.first { !it.hasData } })
        }
    }

    @Test
    fun aGameIsScoredTurnByTurnAndUndone(): Unit = runBlocking {
        val app = DesktopApp()
        val id = app.gamesRepository.save(GameVO(gameSystem = "Made-Up Skirmish", opponentName = "Sam"))
        val vm = createGameScoringViewModel(app)
        vm.load(id)
        vm.game.awaitState { it?.id == id }
        // A quick session of 3 rounds whose configuration has exactly one category, which single()
        // below checks.
        vm.startQuickSession(rounds = 3)
        val session = vm.session.awaitState { it != null }!!
        assertEquals(listOf("You", "Sam"), session.players.map { it.name })

        val category = session.configuration.categories.single().id
        vm.score("me", category, 5)
        vm.setRound(2)
        vm.score("me", category, 3)
        vm.score("opponent", category, 4)
        // Worked: me scores 5 in round 1 and 3 in round 2, so 5 + 3 = 8; the opponent's 4 is kept
        // apart.
        assertEquals(8, vm.results.awaitState { it["me"]?.finalScore == 8 }["me"]!!.finalScore)
        // undo removes only that player's last entry, the 3, leaving 5 while the opponent stays at
        // 4; redo then brings back 8.
        vm.undo("me")
        assertEquals(5, vm.results.awaitState { it["me"]?.finalScore == 5 }["me"]!!.finalScore)
        assertEquals(4, vm.results.value["opponent"]!!.finalScore)
        vm.redo()
        assertEquals(8, vm.results.awaitState { it["me"]?.finalScore == 8 }["me"]!!.finalScore)
        vm.complete()
        vm.session.awaitState { it?.status == ScoringSessionStatus.COMPLETED }
        // Asking for round 9 after completing a 3-round session leaves currentRound at 3.
        vm.setRound(9)
        assertEquals(3, vm.session.awaitState { it?.currentRound == 3 }!!.currentRound)
    }
}
