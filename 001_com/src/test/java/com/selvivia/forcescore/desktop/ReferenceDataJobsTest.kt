/*
 * Exercises the reference, game plan and AI jobs, either through Compose UI tests or by calling
 * the view models and the AI service directly. The UI tests render a screen from referenceJobs,
 * aiJobs or GamePlanJob and find results by their text. Before the first test, user.home is moved
 * to a temporary directory, the database is initialised and one StubServerProcess is started; the
 * server is closed after the last test, so all tests share its data and whatever they leave on it.
 * The roster used by several tests is read from stubs/data/rosters under the basedir property, or
 * the working directory when that is unset.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanStaleness
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterParser
import com.selvivia.forcesmodels.ai.AINotesInput
import com.selvivia.forcesmodels.helpers.NameGeneratorHelper
import com.selvivia.forcesmodels.services.JvmForcesWebAIService
import com.selvivia.forcesmodels.viewmodels.JvmAISettingsViewModel
import com.selvivia.forcesmodels.viewmodels.JvmGamePlanViewModel
import com.selvivia.forcesmodels.viewmodels.MissionsViewModel
import com.selvivia.forcesmodels.viewmodels.UnifiedMissionsViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Stratagems, missions, names, the AI game plan and the AI service as referenceJobs(), gamePlanJobs() and aiJobs() build their view models and service. */
class ReferenceDataJobsTest {
    /**
     * A fresh Compose rule per test, so each test calls setContent only once.
     */
    @get:Rule
    val compose = createComposeRule()

    companion object {
        // Shared by every test in the class; lateinit because start creates it.
        private lateinit var server: StubServerProcess
        private val roster = File(System.getProperty("basedir") ?: ".", "stubs/data/rosters/Made-Up Warband.ros")

        @BeforeClass @JvmStatic
        fun start() {
            System.setProperty("user.home", Files.createTempDirectory("reference-data-home").toString())
            AppDatabaseHolder.initialize()
            // Started last, after the home and database are in place.
            server = StubServerProcess()
        }

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    /**
     * Waits up to 60 seconds; the current value counts, so a state that already matches returns at
     * once.
     */
    private suspend fun <T> StateFlow<T>.awaitState(predicate: (T) -> Boolean): T = withTimeout(60_000) { first(predicate) }

    @Test
    fun stratagemsAreDownloadedAndFilteredByFactionAndDetachment() {
        compose.setContent { referenceJobs(DesktopApp()).single { it.title == "Stratagems" }.screen() }
        // Waits up to 60 seconds for a Hold the Line line, which shows the list has loaded before
        // any filtering.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Hold the Line —", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The faction heading carries a count in brackets, which the test expects to be 2.
        compose.onNodeWithText("Made-Up Faction (2)").assertExists()
        // Made-Up Faction's detachments are Shield Wall and Vanguard; the second is picked.
        compose.onAllNodesWithText("Show")[1].performClick()
        // After the second detachment is picked, Hold the Line is gone and Forward March is listed
        // with its parts joined by dashes, ending in the detachment name.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Hold the Line —", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Forward March — 1CP — Strategic Ploy — Movement — Vanguard").assertExists()

        // An army's faction as a roster names it, without a detachment: all of its stratagems.
        compose.onNodeWithText("Army faction").performTextInput("Made-Up Faction")
        // Filtering by faction alone brings Hold the Line back, while Vanish stays hidden.
        compose.onNodeWithText("Filter for army").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Hold the Line —", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Vanish —", substring = true).assertDoesNotExist()
    }

    @Test
    fun tenthEditionMissionsAndAgeOfSigmarBattleplansAreDownloadedAndPicked(): Unit = runBlocking {
        // initialize starts loading, so primaryMissions is awaited rather than read.
        val missions = MissionsViewModel().also { it.initialize() }
        val primaries = missions.primaryMissions.awaitState { it.isNotEmpty() }
        assertTrue(primaries.single { it.name == "TAKE AND HOLD" }.description.startsWith("Hold more objectives"))
        // The last primary is SUPPLY DROP, as the summary check shows; the summary prefixes it
        // with Primary:.
        missions.selectPrimaryMission(primaries.last())
        missions.selectedPrimaryMission.awaitState { it != null }
        assertTrue("Primary: SUPPLY DROP" in missions.getMissionSummary())

        // The same pack reads the same through the view model of both game families.
        val unified = UnifiedMissionsViewModel()
        unified.selectGameSystem(GameSystem.warhammer40k10thEdition)
        // The whole lists are compared, so both view models must parse the 10th edition pack into
        // equal mission objects.
        assertEquals(primaries, unified.w40kPrimaryMissions.awaitState { it.isNotEmpty() })
        // Switching the same unified view model to Age of Sigmar fills aosBattleplans, which the
        // test expects to hold a single battleplan.
        unified.selectGameSystem(GameSystem.warhammerAgeOfSigmar4thEdition)
        val battleplan = unified.aosBattleplans.awaitState { it.isNotEmpty() }.single()
        assertEquals("River Crossing", battleplan.name)
        unified.selectAosBattleplan(battleplan)
        // For Age of Sigmar the unified summary uses a Battleplan: prefix.
        unified.missionSummary.awaitState { "Battleplan: River Crossing" in it }
        assertEquals("Made-Up Battlepack", unified.getMissionPackName())
    }

    @Test
    fun theMissionsJobListsTheChosenGameSystemsMissionsAlone() {
        compose.setContent { referenceJobs(DesktopApp()).single { it.title == "Missions and battleplans" }.screen() }
        // Nothing is listed until Download is pressed; Dawn of War is an entry of the list shown
        // before any system is picked.
        compose.onNodeWithText("Download").performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Dawn of War").fetchSemanticsNodes().isNotEmpty() }
        // Clicking a system by its displayName switches the list, whose entries read as name —
        // description.
        compose.onNodeWithText(GameSystem.warhammerAgeOfSigmar4thEdition.displayName).performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("River Crossing — 1 point per ford held at the end of each turn.").fetchSemanticsNodes().isNotEmpty() }
        // The earlier entry is gone, so only the chosen system's items remain.
        compose.onNodeWithText("Dawn of War").assertDoesNotExist()
    }

    @Test
    fun everyNameCategoryOfferedGivesANameFromTheBundledLists() {
        // Covers every GameSystem, every category forGameSystem offers for it and every gender;
        // the assertion message names the failing combination.
        GameSystem.entries.forEach { system ->
            NameGeneratorHelper.NameCategory.forGameSystem(system).forEach { category ->
                NameGeneratorHelper.Gender.entries.forEach { gender ->
                    assertTrue(NameGeneratorHelper.shared.generate(category, gender, system).isNotBlank(), "$system $category $gender")
                }
            }
        }
    }

    @Test
    fun aGamePlanIsGeneratedForAGameSavedAndReopened(): Unit = runBlocking {
        val settings = JvmAISettingsViewModel()
        // The key is stored and awaited before anything runs; the finally block clears it and
        // waits until apiKeyIsSet is false, so other tests run without one.
        settings.saveApiKey("sk-test")
        settings.apiKeyIsSet.awaitState { it }
        try {
            val app = DesktopApp()
            val file = File(System.getProperty("user.home"), "Warband.ros")
            // The copy in the temporary home has the roster's game system name replaced, so it
            // loads as a 10th edition roster.
            file.writeText(roster.readText().replace("Made-Up Skirmish", "Warhammer 40,000 10th Edition"))
            val gameId = app.gamesRepository.save(GameVO(gameSystem = "Warhammer 40,000 10th Edition", opponentName = "Planning Boris", opponentFaction = "Orks"))
            val vm = JvmGamePlanViewModel()
            vm.loadRosterFile(file)
            vm.gameSystem.awaitState { it == GameSystem.warhammer40k10thEdition }
            // Missions for the roster's system arrive after loading, so getAvailableMissions is
            // polled every 100 ms for up to 60 seconds.
            withTimeout(60_000) { while (vm.getAvailableMissions().isEmpty()) delay(100) }
            vm.selectMission(vm.getAvailableMissions().first())
            compose.setContent { GamePlanJob(app, vm) }
            compose.onNodeWithText("Roster file (.ros, .rosz, .json)").performTextInput(file.path)
            compose.onAllNodesWithText("Plan for this game")[0].performClick() // the newest game is listed first
            // Generation is called on the view model directly, after the screen has tied the plan
            // to the saved game.
            vm.generateGamePlan()
            val plan = vm.gamePlan.awaitState { it != null }!!
            // Besides the parsed gamePlan, the raw markdown answer is kept, beginning with a Game
            // plan heading.
            assertTrue(vm.rawResponse.value!!.startsWith("## Game plan"))

            // History is looked up by the roster's file name, not its full path.
            val record = withTimeout(60_000) { vm.gamePlanHistoryRepository.observeForRoster("Warband.ros").first { it.isNotEmpty() } }.single()
            // LINCHPIN is the first available mission selected above; the enemy army comes from
            // the saved game's opponentFaction.
            assertEquals(listOf("LINCHPIN", "Orks", gameId), listOf(record.missionName, record.enemyArmy, record.gameId))
            assertEquals(GamePlanStaleness.FRESH, vm.gamePlanHistoryRepository.staleness(record, file.path))
            file.appendText("\n")
            // Appending one newline to the file at the same path is enough to turn the record
            // STALE.
            assertEquals(GamePlanStaleness.STALE, vm.gamePlanHistoryRepository.staleness(record, file.path))
            vm.clearGamePlan()
            vm.loadCachedPlan(record)
            // Loading the cached record brings back a plan equal to the generated one.
            assertEquals(plan, vm.gamePlan.value)
        } finally {
            settings.clearApiKey()
            settings.apiKeyIsSet.awaitState { !it }
        }
    }

    @Test
    fun theAIHostAnswersEachRosterAndUnitRequest(): Unit = runBlocking {
        val service = JvmForcesWebAIService()
        val force = openRosterFile(roster)
        val forces = force.roster.forces.orEmpty()
        val faction = AINotesInput.faction(forces)
        // flatMap keeps subdivision order, so this is the first unit of the first subdivision that
        // has any.
        val unit = force.subdivisions.flatMap { it.units }.first()
        val answers = listOf(
            service.testConnection(),
            service.summarizeRoster(RosterParser.encodeRoster(force.roster)),
            service.generateForceNotes(faction, force.gameSystem.displayName, AINotesInput.forceUnitList(force, forces)),
            service.analyzeUnit(unit.textDescription(), AINotesInput.unitGameSystemName(null, unit)),
            service.generateUnitName(unit.name, faction, force.gameSystem),
            service.generateUnitNotes(unit.textDescription(), faction, force.gameSystem.displayName),
        )
        // The first line of each answer, with its ## prefix removed, names the kind of request;
        // the last entry expects generateUnitNotes to answer under a Force notes heading.
        assertEquals(
            listOf("Test connection", "Roster summary", "Force notes", "Unit analysis", "Name generation", "Force notes"),
            answers.map { it!!.lines().first().removePrefix("## ") },
        )
        // The force notes answer must contain the roster's faction; the answer itself serves as
        // the failure message.
        assertTrue("Made-Up Faction" in answers[2]!!, answers[2])
    }

    @Test
    fun theAIJobsUnitAnalysisNamesTheRostersGameSystem() {
        compose.setContent { aiJobs(DesktopApp()).single().screen() }
        // The path goes into the field whose label contains Roster file, and Open loads it.
        compose.onNodeWithText("Roster file", substring = true).performTextInput(roster.absolutePath)
        compose.onNodeWithText("Open").performClick()
        // The first Analyse button is clicked; the wait is for text naming the roster's game
        // system, Made-Up Skirmish.
        compose.onAllNodesWithText("Analyse")[0].performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Analyze this Made-Up Skirmish unit", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
