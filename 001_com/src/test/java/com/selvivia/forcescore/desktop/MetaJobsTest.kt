/*
 * Checks the meta and statistics jobs in three settings. View models and repositories answer from
 * a StubServerProcess that runs only inside each use block. The gated tournament job is shown
 * without Pro. The statistics view model counts games and rosters on a temporary home. Waits take
 * the first flow value that matches within a timeout rather than reading state right after a call.
 * restoreHome puts back the user.home read when the class is built, which the two statistics tests
 * change.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvivia.forcescore.helpers.MadeUpGameSystem
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.meta.viewmodels.MetaTab
import com.selvivia.forcescore.meta.repository.MetaRepositoryImpl
import com.selvivia.forcescore.meta.viewmodels.FactionCompetitiveViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaArmyViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaScreenViewModel
import com.selvivia.forcescore.meta.viewmodels.TournamentTrendsViewModel
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepositoryImpl
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.stats.StatsViewModel
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.GameSystem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The meta and statistics jobs as metaJobs() builds them: the meta screen, tournaments and faction detail on the replacement server, my statistics on a temporary home. */
class MetaJobsTest {
    private val home = System.getProperty("user.home")

    @get:Rule
    val compose = createComposeRule()

    @AfterTest
    fun restoreHome() {
        System.setProperty("user.home", home)
    }

    @Test
    fun metaAndTournamentJobsComputeFromTheServedResults(): Unit = runBlocking {
        StubServerProcess().use {
            // The faction shares of the served lists.
            val screen = MetaScreenViewModel(MetaRepositoryImpl(), "Made-Up Skirmish")
            // overviewLoaded turning true is the signal that the shares and the error message can
            // be read.
            withTimeout(30_000) { screen.overviewLoaded.first { it } }
            assertEquals(null, screen.errorMessage.value)
            assertEquals(setOf("Made-Up Faction", "Rival Band", "Wild Host"), screen.rawFactionSlices.value.map { it.name }.toSet())
            // The shares are summed as Doubles and must come to 1 within 0.01.
            assertEquals(1f, screen.rawFactionSlices.value.sumOf { it.share.toDouble() }.toFloat(), 0.01f)

            // Tournament factions and the trends view model's podiums.
            val repository = TournamentResultsRepositoryImpl()
            // start() begins the loading; podiums are awaited until non-empty, and every placing
            // must be 1 or 2.
            val trends = TournamentTrendsViewModel(repository).also { it.start() }
            withTimeout(30_000) { trends.podiums.first { it.isNotEmpty() } }
            assertTrue(trends.podiums.value.all { it.placing in 1..2 })
            // Asked directly of the repository with the 40k key and edition and a null last
            // argument.
            val factions = repository.getFactions(TournamentGameSystem.WARHAMMER_40K.apiKey, TournamentGameSystem.WARHAMMER_40K.apiEdition, null)
            assertTrue(factions.any { it.factionName == "Rival Band" })

            // One faction's army report and tournament record.
            val army = MetaArmyViewModel(MetaRepositoryImpl()).also { it.retrieveReport("Made-Up Skirmish", "Made-Up Faction") }
            withTimeout(30_000) { army.sortedStats.first { it.isNotEmpty() } }
            assertTrue(army.sortedStats.value.any { it.name == "Captain" })
            // The faction record is awaited as the first non-null value and must count at least
            // one player.
            val competitive = FactionCompetitiveViewModel(repository, "Made-Up Faction", "40k", "11th").also { it.start() }
            val record = withTimeout(30_000) { competitive.factionRecord.first { it != null } }!!
            assertTrue(record.playerCount > 0)
        }
    }

    @Test
    fun theReportAndTheSynergyValidationAnswerForTheTenthEdition(): Unit = runBlocking {
        StubServerProcess().use {
            // The REPORT tab, on the report the server builds from the window's armies.
            val gameSystem = GameSystem.warhammer40k10thEdition.reportedName()
            val screen = MetaScreenViewModel(MetaRepositoryImpl(), gameSystem)
            withTimeout(30_000) { screen.overviewLoaded.first { it } }
            assertTrue(MetaTab.REPORT in screen.availableTabs.value)
            // Only the start of the report's body is compared: the count of armies and events the
            // server builds the report from.
            assertTrue(screen.latestReport.value!!.body.startsWith("18 armies from 3 events"))

            // The pairs that validate above the baseline, and those that don't, apart.
            val validation = TournamentResultsRepositoryImpl().getSynergyValidation("Made-Up Faction", "40k", "10th", null)
            // Both lists must be non-empty, so the check can't pass on an empty side; best pairs
            // all validate above the baseline, worst ones none.
            assertTrue(validation.bestValidating.isNotEmpty() && validation.bestValidating.all { it.validatesAboveBaseline })
            assertTrue(validation.worstValidating.isNotEmpty() && validation.worstValidating.none { it.validatesAboveBaseline })
        }
    }

    @Test
    fun withoutProTheGatedMetaJobsShowTheGate() {
        // No StubServerProcess and no Pro here: the tournament job picked by title must show the
        // locked tab's title.
        compose.setContent { metaJobs(DesktopApp()).single { it.title == "Tournament results and trends" }.screen() }
        compose.onNodeWithText(AppCopy.metaTabLockedTitle).assertExists()
    }

    @Test
    fun myStatisticsCountTheLoggedGames(): Unit = runBlocking {
        System.setProperty("user.home", Files.createTempDirectory("stats-job").toString())
        val app = DesktopApp()
        val games = app.gamesRepository
        // The program's database is one per run, so the games of this system alone are counted.
        listOf("WIN", "LOSS", "WIN").forEach { games.save(GameVO(gameSystem = "Stats Job System", status = "PLAYED", outcome = it)) }
        val vm = createStatsViewModel(app)
        vm.loadStats()
        // The stats are published a moment before the state turns COMPLETE: wait for the state.
        withTimeout(30_000) { vm.processingState.first { it == StatsViewModel.ProcessingState.COMPLETE } }
        // At least three, since this count covers every game system in the database, while the
        // line checked below is for this system alone.
        assertTrue(vm.stats.value!!.gamesPlayed >= 3)
        compose.setContent { MyStatisticsJob(vm) }
        compose.onNodeWithText("Stats Job System: played 3 · won 67%").assertExists()
    }

    @Test
    fun myStatisticsRefreshCountsRostersSavedWhileItsSnapshotIsFresh(): Unit = runBlocking {
        // This local home shadows the class field, which keeps the original value for restoreHome.
        val home = Files.createTempDirectory("stats-refresh").toFile()
        System.setProperty("user.home", home.toString())
        val app = DesktopApp()
        val vm = createStatsViewModel(app)
        // The screen is composed first and its first stats awaited, so the refresh below runs
        // while that snapshot is fresh.
        compose.setContent { MyStatisticsJob(vm) }
        compose.waitUntil(30_000) { vm.stats.value != null }
        val before = vm.stats.value!!.totalRosterCount
        repeat(2) { saveRosterFile(app, MadeUpGameSystem().roster, File(home, "rosters")) }
        compose.onNodeWithText("Refresh").performClick()
        // At least two more than before, from the two roster files saved into the home's rosters
        // directory.
        compose.waitUntil(30_000) { (vm.stats.value?.totalRosterCount ?: 0) >= before + 2 }
    }
}
