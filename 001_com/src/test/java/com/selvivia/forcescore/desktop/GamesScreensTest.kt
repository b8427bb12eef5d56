/*
 * Drives the games screens of a DesktopApp built on a temporary home. One test logs a played game
 * with a photo and a linked game plan, then reads its details through a deep link. The other logs
 * a game in play, advances its scoring session and follows the live card's links. user.home is
 * swapped before each test and restored after it, together with the remote feature flags that the
 * live-card test sets.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.compose.theme.ForcesAppTheme
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.games.live.GameDeepLinks
import com.selvivia.forcescore.games.live.LiveGameCrest
import com.selvivia.forcesmodels.GameSystem
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule

/** The game details and the live game card on the games screens as the start builds them, on the program's database in a temporary home. */
class GamesScreensTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * Read when the test class is instantiated, before useTemporaryHome changes it, so restore can
     * put it back.
     */
    private val home = System.getProperty("user.home")

    @BeforeTest
    fun useTemporaryHome() {
        System.setProperty("user.home", Files.createTempDirectory("games-screens").toString())
    }

    @AfterTest
    fun restore() {
        System.setProperty("user.home", home)
        RemoteFeatureFlags.resetForTesting()
    }

    /**
     * Saves a fixed game with the given status and returns what save returns, which the tests use
     * as the game's id.
     */
    private fun logGame(app: DesktopApp, status: String) = runBlocking {
        app.gamesRepository.save(
            GameVO(
                gameSystem = GameSystem.killTeam3rdEdition.name, myName = "Ann", opponentName = "Boris", opponentFaction = "Orks",
                missionName = "Battle of Wits", pointsLimit = 1000, address = "Club hall", status = status,
            ),
        )
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aGamesDetailsShowItsSetupSavedPlanAndPhoto() {
        val app = DesktopApp()
        val id = logGame(app, "PLAYED")
        // Encodes an 8 by 6 all-black image as PNG bytes for the photo.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        runBlocking {
            app.gamesRepository.addPhoto(id, png)
            // The plan record carries the game's id, which is how the details screen is expected
            // to find it and show the Plan line.
            app.appDatabase.gamePlanRecordDAO().insert(
                GamePlanRecordVO(
                    rosterFilePath = "/rosters/Band.ros", rosterFileName = "Band.ros", gameSystem = GameSystem.killTeam3rdEdition.name,
                    armyFaction = "Made-Up Faction", missionName = "Take and Hold", enemyArmy = "Orks", pointsLimit = 1000,
                    planJson = "{}", rawResponse = "", gameId = id,
                ),
            )
        }
        compose.setContent { ForcesAppTheme(app.settings) { GamesJob(app, GameDeepLinks.parse(GameDeepLinks.game(id))) } }
        // Waits for the plan line first, because the other details are then checked without
        // waiting.
        waitForText("Plan: Take and Hold vs Orks")
        listOf("Ann vs Boris (Orks) · Kill Team 3rd Edition", "Mission: Battle of Wits", "Points: 1000", "Address: Club hall")
            .forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithText("Media").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Photo", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theLiveCardShowsTheRoundAndCrestAndItsLinkOpensTheGamesTracker() {
        val app = DesktopApp()
        val id = logGame(app, "PLAYING")
        val scoring = createGameScoringViewModel(app)
        runBlocking {
            scoring.load(id)
            withTimeout(10_000) { scoring.game.first { it?.id == id } }
            // Each call is followed by a wait on its flow, so the next call acts on the game,
            // session and round it needs.
            scoring.startQuickSession(rounds = 5)
            withTimeout(10_000) { scoring.session.first { it != null } }
            scoring.setRound(2)
            withTimeout(10_000) { scoring.session.first { it?.currentRound == 2 } }
        }
        // The live-activity flag is switched on before the coordinator is created; restore resets
        // it after the test.
        RemoteFeatureFlags.setFlagsForTesting(mapOf("games.liveactivity" to true))
        val card = runBlocking { withTimeout(10_000) { createLiveGameCardCoordinator(app).observeCardList().first { it.isNotEmpty() } } }.single()
        assertEquals(LiveGameCrest("#3B7A2A", "#F2E600"), card.identity.opponentCrest)

        compose.setContent { ForcesAppTheme(app.settings) { liveGameJobs(app).single().screen() } }
        // Shows round 2 of the 5 started rounds, followed by the mission name of the logged game.
        waitForText("Round 2/5 · Battle of Wits")
        compose.onNodeWithText(GameDeepLinks.tracker(id)).performClick()
        waitForText("Round 2 · IN_PROGRESS")
        compose.onNodeWithText("Back to the card").performClick()
        compose.onNodeWithText(GameDeepLinks.game(id)).performClick()
        waitForText("Mission: Battle of Wits")
    }
}
