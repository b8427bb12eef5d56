package com.selvivia.forcescore.desktop

import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.games.live.GameDeepLinks
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** The games jobs as recordsGamesJobs() builds them, on the program's database in a temporary home. */
class RecordsJobsTest {
    private val home = System.getProperty("user.home")

    @BeforeTest
    fun useTemporaryHome() {
        System.setProperty("user.home", Files.createTempDirectory("records-job").toString())
    }

    @AfterTest
    fun restore() {
        System.setProperty("user.home", home)
        RemoteFeatureFlags.resetForTesting()
    }

    @Test
    fun aPlannedGameIsStartedShownLiveAndFinished(): Unit = runBlocking {
        val app = DesktopApp()
        val games = app.gamesRepository
        val vm = GamesListViewModel(games)
        val id = games.save(GameVO(gameSystem = "Records Job System", opponentName = "Sam", status = "PLANNED"))
        withTimeout(10_000) { vm.unscheduledGames.first { list -> list.any { it.id == id } } }

        RemoteFeatureFlags.setFlagsForTesting(mapOf("games.liveactivity" to true))
        val coordinator = createLiveGameCardCoordinator(app, games)
        vm.startGame(id, 1_000)
        val card = withTimeout(10_000) { coordinator.observeCardList().first { cards -> cards.any { it.identity.gameId == id } } }.single()
        assertEquals("Sam", card.identity.opponentName)
        assertEquals(GameDeepLinks.tracker(id), card.identity.trackerUrl)

        vm.finishGame(id, 2_000)
        val played = withTimeout(10_000) { vm.playedGames.first { list -> list.any { it.id == id } } }.single { it.id == id }
        assertEquals(1_000, played.playedAt)
        withTimeout(10_000) { coordinator.observeCardList().first { cards -> cards.none { it.identity.gameId == id } } }
    }
}
