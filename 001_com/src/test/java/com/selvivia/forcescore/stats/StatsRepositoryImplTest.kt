/*
 * Each test points user.home at a new temporary directory, builds the app database and saves games
 * through GamesRepository. StatsRepositoryImpl then computes statistics from a fixed roster
 * provider. The repository reports itself stale until computeAndStore has run, and
 * getComputedStats then returns what was stored, combining roster figures with the saved games.
 */
package com.selvivia.forcescore.stats

import com.selvivia.forcescore.appdatabase.getAppDatabaseBuilder
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

class StatsRepositoryImplTest {

    /**
     * Read when the test instance is built, before useTemporaryHome changes it, so restoreHome can
     * put it back.
     */
    private val home = System.getProperty("user.home")

    @BeforeTest
    fun useTemporaryHome() {
        System.setProperty("user.home", Files.createTempDirectory("stats-home").toString())
    }

    @AfterTest
    fun restoreHome() {
        System.setProperty("user.home", home)
    }

    private val rosters = object : RosterDataProvider {
        // Two rosters in one game system with 1000 and 500 points, and one Chess roster at 0
        // points: 1500 points in all.
        override suspend fun getAllRosterSummaries() = listOf(
            RosterSummary("warhammer40k11thEdition", listOf("Orks"), listOf("Boyz", "Warboss"), listOf("Slugga"), 1000, rolePoints = mapOf("Battleline" to 600L)),
            RosterSummary("warhammer40k11thEdition", listOf("Orks"), listOf("Boyz"), listOf("Slugga", "Choppa"), 500, rolePoints = mapOf("Battleline" to 200L, "Character" to 300L)),
            RosterSummary("Chess", listOf("White"), listOf("Pawn"), emptyList(), 0),
        )
    }

    @Test
    fun rostersAndGamesBecomeMyStatistics(): Unit = runBlocking {
        // Built inside the test, after useTemporaryHome has run.
        val db = getAppDatabaseBuilder().build()
        val games = GamesRepository(db.gameDAO(), db.gamePlanRecordDAO(), db.gamePhotoDAO())
        listOf("WIN", "WIN", "LOSS", "DRAW").forEach {
            games.save(GameVO(gameSystem = "warhammer40k11thEdition", status = "PLAYED", outcome = it))
        }
        games.save(GameVO(gameSystem = "warhammer40k11thEdition", status = "PLAYED", outcome = "UNFINISHED"))
        games.save(GameVO(gameSystem = "warhammer40k11thEdition", status = "PLANNED"))

        val repository = StatsRepositoryImpl(games)
        assertEquals(true, repository.isStale())
        repository.computeAndStore(rosters)
        assertEquals(false, repository.isStale())
        val stats = repository.getComputedStats()!!

        assertEquals(3, stats.totalRosterCount)
        assertEquals(1500L, stats.totalPointsBuilt)
        // Two of three rosters is 66.7 %, shown as 67.0, and one of three is 33.0, so percentages
        // are rounded to whole numbers.
        assertEquals(listOf(2 to 67.0, 1 to 33.0), stats.rostersByGameSystem.map { it.count to it.percentage })
        // Boyz is in both rosters of that game system, so it ranks first with a count of 2.
        assertEquals(RankedEntry(1, "Boyz", 2, gameSystemName = "warhammer40k11thEdition"), stats.topUnits.first())
        // Battleline sums 600 and 200 to 800; only one game system has role points, hence single.
        assertEquals(listOf("Battleline" to 800, "Character" to 300), stats.pointsByBattlefieldRole.values.single().map { it.label to it.count })
        // Unfinished and unplayed games count nowhere; 2 wins of 4 finished games is 50 %.
        assertEquals(listOf(4, 2, 1, 1), listOf(stats.gamesPlayed, stats.gameWins, stats.gameLosses, stats.gameDraws))
        assertEquals(50.0, stats.winRateByGameSystem.single().percentage)
    }

    @Test
    fun deletingEveryRosterClearsTheRosterStatistics(): Unit = runBlocking {
        val db = getAppDatabaseBuilder().build()
        val repository = StatsRepositoryImpl(GamesRepository(db.gameDAO(), db.gamePlanRecordDAO(), db.gamePhotoDAO()))
        repository.computeAndStore(rosters)
        // The second run with no rosters replaces the first results rather than adding to them.
        repository.computeAndStore(object : RosterDataProvider {
            override suspend fun getAllRosterSummaries() = emptyList<RosterSummary>()
        })
        val stats = repository.getComputedStats()!!

        assertEquals(0, stats.totalRosterCount)
        assertEquals(emptyList(), stats.rostersByGameSystem)
        assertEquals(emptyList(), stats.topUnits)
    }
}
