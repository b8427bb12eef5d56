/*
 * Drives the games jobs end to end on a DesktopApp whose database lives under a fresh temporary
 * user.home. A planned game is started and finished while the live game card follows it, a game is
 * logged through the wizard, and a logged game is reported. Saves and card updates arrive
 * asynchronously, so results are read by waiting on view model flows with a 10 second limit.
 * logAPlayedGame is shared by the last two tests, and the reporting test also polls the endpoint
 * of a StubServerProcess.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.runtime.mutableStateOf
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.GameOutcome
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.compose.games.GameFormState
import com.selvivia.forcescore.compose.games.GameWizardController
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.games.live.GameDeepLinks
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.reporting.GameReportingService
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.games.GameWizardStep
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The games jobs as recordsGamesJobs() builds them, with the live game card and the game report, on the program's database in a temporary home. */
class RecordsJobsTest {
    /**
     * Captured when the test instance is built, before useTemporaryHome replaces it, so restore
     * can put the real home back.
     */
    private val home = System.getProperty("user.home")

    @BeforeTest
    fun useTemporaryHome() {
        // Set before each test builds DesktopApp, so the app's database and settings are created
        // inside the empty temporary directory.
        System.setProperty("user.home", Files.createTempDirectory("records-job").toString())
    }

    @AfterTest
    fun restore() {
        System.setProperty("user.home", home)
        // Also clears the flags the first test sets, so a later test does not start with live
        // activity on.
        RemoteFeatureFlags.resetForTesting()
    }

    @Test
    fun aPlannedGameIsStartedShownLiveAndFinished(): Unit = runBlocking {
        val app = DesktopApp()
        val games = app.gamesRepository
        val vm = GamesListViewModel(games)
        val id = games.save(GameVO(gameSystem = "Records Job System", opponentName = "Sam", status = "PLANNED"))
        // Waits until the saved game is listed as unscheduled, so startGame acts on a game the
        // view model already holds.
        withTimeout(10_000) { vm.unscheduledGames.first { list -> list.any { it.id == id } } }

        // The flag is turned on before the coordinator is created and before the game starts.
        RemoteFeatureFlags.setFlagsForTesting(mapOf("games.liveactivity" to true))
        val coordinator = createLiveGameCardCoordinator(app, games)
        vm.startGame(id, 1_000)
        // single() also checks that exactly one card exists once the started game's card appears.
        val card = withTimeout(10_000) { coordinator.observeCardList().first { cards -> cards.any { it.identity.gameId == id } } }.single()
        assertEquals("Sam", card.identity.opponentName)
        assertEquals(GameDeepLinks.tracker(id), card.identity.trackerUrl)

        vm.finishGame(id, 2_000)
        val played = withTimeout(10_000) { vm.playedGames.first { list -> list.any { it.id == id } } }.single { it.id == id }
        // finishGame was given 2_000, yet playedAt keeps 1_000, the time passed to startGame.
        assertEquals(1_000, played.playedAt)
        // Finishing must remove the card, so this waits for a card list without it.
        withTimeout(10_000) { coordinator.observeCardList().first { cards -> cards.none { it.identity.gameId == id } } }
    }

    /** Logging a game as the games job runs its wizard: a played game with its system, roster, result and a photo. */
    private suspend fun logAPlayedGame(app: DesktopApp, vm: GamesListViewModel, opponent: String): GameVO {
        // The form starts from an empty GameVO and the last name used for the player; the wizard
        // keeps its step index, starting at 0, in its own state.
        val form = GameFormState(GameVO(), app.settings.lastGameMyName.value)
        val wizard = GameWizardController(form, mutableStateOf(0))
        // An empty form cannot leave the first step; status and game system are filled before the
        // first next().
        assertFalse(wizard.canAdvance)
        form.changeStatus(GameStatus.PLAYED)
        form.selectGameSystem(GameSystem.killTeam3rdEdition)
        wizard.next()
        form.opponentName = opponent
        form.selectRoster(RosterMetaVO(filePath = "/rosters/Band.ros", gameSystemName = GameSystem.killTeam3rdEdition.shortName(), catalogueNames = ""))
        wizard.next()
        // The second next() passes a step with nothing filled in, reaching the result step checked
        // below.
        wizard.next()
        assertEquals(GameWizardStep.RESULT, wizard.step)
        form.outcome = GameOutcome.WIN
        form.myScore = "12"
        form.opponentScore = "8"
        form.pendingPhotos.add(byteArrayOf(1, 2, 3))
        saveGameForm(vm, form, app.settings)
        // The game is found by opponent name, so each caller passes a distinct opponent.
        return withTimeout(10_000) { vm.playedGames.first { list -> list.any { it.opponentName == opponent } } }.single { it.opponentName == opponent }
    }

    @Test
    fun aGameIsLoggedThroughTheWizardWithItsRosterResultAndPhoto(): Unit = runBlocking {
        val app = DesktopApp()
        val saved = logAPlayedGame(app, GamesListViewModel(app.gamesRepository), "Wizard opponent")
        // Only the file name of the roster path is kept.
        assertEquals("Band.ros", saved.rosterFileName)
        // The game system is stored by its enum name, not the shortName used on the roster.
        assertEquals(GameSystem.killTeam3rdEdition.name, saved.gameSystem)
        assertEquals(listOf("WIN", "12", "8"), listOf(saved.outcome, "${saved.myScore}", "${saved.opponentScore}"))
        // Photos are stored after the game row, so the count is polled every 50 ms until it
        // reaches 1.
        withTimeout(10_000) { while (app.gamesRepository.photoCount(saved.id) != 1) delay(50) }
    }

    @Test
    fun aPlayedGameIsReported(): Unit = runBlocking {
        StubServerProcess().use {
            val app = DesktopApp()
            // settleMillis 0 with consent and flag lambdas returning true lets the report go out
            // without a wait or any settings.
            app.gamesRepository.reportingService = GameReportingService(settleMillis = 0, consentGranted = { true }, flagEnabled = { true })
            val saved = logAPlayedGame(app, GamesListViewModel(app.gamesRepository), "Reported opponent")
            val client = createHttpClient()
            val reports = withTimeout(10_000) {
                var body = "[]"
                // Polls every 200 ms until the endpoint returns something other than an empty JSON
                // array, the whole wait capped at 10 seconds.
                while (body == "[]") { delay(200); body = client.get("https://www.reporting-service.example/api/reporting/game").bodyAsText() }
                body
            }
            assertTrue(saved.reportId!! in reports)
        }
    }
}

