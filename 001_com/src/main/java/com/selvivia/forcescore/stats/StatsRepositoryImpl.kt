/*
 * Turns roster summaries into stored tallies by game system, unit, faction, battlefield role and
 * weapon, then reads them back as ranked entries alongside a win/loss record. computeAndStore
 * reads every summary once into in-memory maps, clears the stat tables and writes a fresh snapshot
 * and rows through the StatsDao. getComputedStats reads that snapshot and those tables, turns them
 * into RankedEntry lists and adds a record built from the optional games repository. isStale
 * checks the snapshot's timestamp so callers can decide whether to recompute before reading. Every
 * method uses the one DAO built in init.
 */
package com.selvivia.forcescore.stats

import com.selvivia.forcescore.appdatabase.games.GameOutcome
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.games.isPlayed
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.stats.database.BattlefieldRoleStatEntity
import com.selvivia.forcescore.stats.database.FactionStatEntity
import com.selvivia.forcescore.stats.database.GameSystemStatEntity
import com.selvivia.forcescore.stats.database.StatsDao
import com.selvivia.forcescore.stats.database.getStatsDatabaseBuilder
import com.selvivia.forcescore.stats.database.StatsSnapshotEntity
import com.selvivia.forcescore.stats.database.UnitStatEntity
import com.selvivia.forcescore.stats.database.WeaponStatEntity
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcesmodels.GameSystem
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlinx.coroutines.flow.first

/**
 * With no games repository, every game field of the result stays at zero or empty, because
 * computeGameRecord returns a default GameRecord.
 */
class StatsRepositoryImpl(
    private val gamesRepository: GamesRepository? = null
) : StatsRepository {

    private val dao: StatsDao
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private val STALE_THRESHOLD_MS = 24 * 60 * 60 * 1000L

    init {
        // Each instance builds its own database from the builder at construction, before any
        // method can use dao.
        val roomDatabase = getStatsDatabaseBuilder().build()
        dao = roomDatabase.statsDao()
    }

    override suspend fun isStale(): Boolean {
        // A missing snapshot, as on a first run or after clearAllStats, always counts as stale so
        // stats get computed.
        val snapshot = dao.getSnapshot() ?: return true
        val nowMs = Clock.System.now().toEpochMilliseconds()
        // The comparison is strict: a snapshot exactly 86,400,000 ms old is still fresh, and one a
        // millisecond older is stale.
        return (nowMs - snapshot.lastComputedAt) > STALE_THRESHOLD_MS
    }

    override suspend fun computeAndStore(provider: RosterDataProvider) {
        try {
            // The timestamp is taken before the summaries are read, so lastComputedAt marks when
            // the computation started.
            val nowMs = Clock.System.now().toEpochMilliseconds()
            val summaries = provider.getAllRosterSummaries()
            ForcesLog.d("FORCES: StatsRepository computed stats for ${summaries.size} rosters")

            // An empty roster list still writes a snapshot with count zero, so isStale turns false
            // and getComputedStats takes its early branch because the game system table is empty.
            if (summaries.isEmpty()) {
                ForcesLog.d("FORCES: No rosters found, storing empty snapshot")
                dao.clearGameSystemStats()
                dao.clearUnitStats()
                dao.clearFactionStats()
                dao.clearBattlefieldRoleStats()
                dao.clearWeaponStats()
                dao.upsertSnapshot(
                    StatsSnapshotEntity(
                        totalRosterCount = 0,
                        lastComputedAt = nowMs
                    )
                )
                return
            }

            // Keys and values: gsStats maps a system to (roster count, summed points); unitStats
            // and factionStats map a name to (latest system, count); roleStats is keyed (system,
            // role) but weaponStats is keyed (weapon, system), the order each entity constructor
            // below expects.
            val gsStats = mutableMapOf<String, Pair<Int, Long>>()
            val unitStats = mutableMapOf<String, Pair<String, Int>>()
            val factionStats = mutableMapOf<String, Pair<String, Int>>()
            val roleStats = mutableMapOf<Pair<String, String>, Long>()
            val weaponStats = mutableMapOf<Pair<String, String>, Int>()

            for (summary in summaries) {
                val current = gsStats[summary.gameSystemName] ?: Pair(0, 0L)
                // Example: two rosters in the same system worth 500 and 750 points leave that
                // system at (2, 1250).
                gsStats[summary.gameSystemName] = Pair(current.first + 1, current.second + summary.totalPoints)

                // The most recent roster's game system is the one stored alongside the count
                for (unitName in summary.unitNames) {
                    // Units are keyed by name only, so the same name in two systems becomes one
                    // count, and a name listed twice in one roster counts twice.
                    val (_, count) = unitStats[unitName] ?: Pair(summary.gameSystemName, 0)
                    unitStats[unitName] = Pair(summary.gameSystemName, count + 1)
                }

                for (factionName in summary.factions) {
                    val (_, count) = factionStats[factionName] ?: Pair(summary.gameSystemName, 0)
                    factionStats[factionName] = Pair(summary.gameSystemName, count + 1)
                }

                for ((roleName, points) in summary.rolePoints) {
                    val key = Pair(summary.gameSystemName, roleName)
                    // Role points add up across all rosters of the same system rather than
                    // counting rosters.
                    roleStats[key] = (roleStats[key] ?: 0L) + points
                }

                for (weaponName in summary.weaponNames) {
                    val key = Pair(weaponName, summary.gameSystemName)
                    weaponStats[key] = (weaponStats[key] ?: 0) + 1
                }
            }

            // All tables are cleared before writing, so names that no longer appear in any roster
            // do not keep old rows.
            dao.clearSnapshot()
            dao.clearGameSystemStats()
            dao.clearUnitStats()
            dao.clearFactionStats()
            dao.clearBattlefieldRoleStats()
            dao.clearWeaponStats()

            dao.upsertSnapshot(
                StatsSnapshotEntity(
                    totalRosterCount = summaries.size,
                    lastComputedAt = nowMs
                )
            )

            dao.upsertGameSystemStats(
                gsStats.map { (gs, counts) ->
                    GameSystemStatEntity(gs, counts.first, counts.second)
                }
            )

            dao.upsertUnitStats(
                unitStats.map { (name, countPair) ->
                    UnitStatEntity(name, countPair.first, countPair.second)
                }
            )

            dao.upsertFactionStats(
                factionStats.map { (name, countPair) ->
                    FactionStatEntity(name, countPair.first, countPair.second)
                }
            )

            dao.upsertBattlefieldRoleStats(
                roleStats.map { (keyPair, points) ->
                    BattlefieldRoleStatEntity(keyPair.first, keyPair.second, points)
                }
            )

            dao.upsertWeaponStats(
                weaponStats.map { (keyPair, count) ->
                    WeaponStatEntity(keyPair.first, keyPair.second, count)
                }
            )

        } catch (e: Exception) {
            // Any failure is rethrown as a plain Exception with a prefixed message, keeping the
            // original as its cause.
            throw Exception("Failed to compute stats: ${e.message}", e)
        }
    }

    override suspend fun getComputedStats(): ComputedStats? {
        val snapshot = dao.getSnapshot() ?: return null
        val gameSystemStats = dao.getAllGameSystemStats()
        // The faction list is capped at three and the unit list at five; units are not filtered by
        // game system. Ranks below follow the order the DAO returns.
        val favFactions = dao.getTopFactions(3)
        val favUnits = dao.getTopUnits(gameSystem = null, limit = 5)
        val battlefieldRoleStats = dao.getAllBattlefieldRoleStats()
        val weaponStats = dao.getAllWeaponStats()
        val gameRecord = computeGameRecord()

        // With no game system rows, only the timestamp and game record are filled and the roster
        // fields keep ComputedStats' defaults.
        if (gameSystemStats.isEmpty()) {
            return ComputedStats(
                lastComputedAt = snapshot.lastComputedAt,
                gamesPlayed = gameRecord.gamesPlayed,
                gameWins = gameRecord.wins,
                gameLosses = gameRecord.losses,
                gameDraws = gameRecord.draws,
                winRateByGameSystem = gameRecord.winRateByGameSystem
            )
        }

        val totalPoints = gameSystemStats.sumOf { it.totalPoints }

        // The percentage is this system's share of the snapshot's roster count, rounded to a whole
        // number: 3 of 8 rosters is 37.5, which gives 38.0.
        val rostersByGameSystem = gameSystemStats.mapIndexed { index, stat ->
            val gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(stat.gameSystemName)
            // An unrecognised repository name falls back to the raw stored name as the label.
            val displayName = gameSystem?.displayName ?: stat.gameSystemName
            RankedEntry(
                rank = index + 1,
                label = displayName,
                count = stat.rosterCount,
                percentage = (stat.rosterCount.toDouble() / snapshot.totalRosterCount * 100).roundToInt().toDouble()
            )
        }

        val favouriteFactions = favFactions.mapIndexed { index, stat ->
            RankedEntry(
                rank = index + 1,
                label = stat.factionName,
                count = stat.timesUsed
            )
        }

        val favouriteUnits = favUnits.mapIndexed { index, stat ->
            RankedEntry(
                rank = index + 1,
                label = stat.unitName,
                count = stat.timesUsed,
                gameSystemName = stat.gameSystemName
            )
        }

        // Null when no faction was ever recorded.
        val favouriteFaction = favouriteFactions.firstOrNull()?.label

        // Rows are grouped by display name, so two stored names with the same display name share
        // one list. Each list is ranked by points, highest first.
        val pointsByRoleBySystem = battlefieldRoleStats
            .groupBy { stat ->
                val gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(stat.gameSystemName)
                gameSystem?.displayName ?: stat.gameSystemName
            }
            .mapValues { (_, stats) ->
                stats
                    .sortedByDescending { it.totalPoints }
                    .mapIndexed { index, roleStat ->
                        RankedEntry(
                            rank = index + 1,
                            label = roleStat.roleName,
                            count = roleStat.totalPoints.toInt(),
                            gameSystemName = roleStat.gameSystemName
                        )
                    }
            }

        // Each system keeps at most its five most-used weapons. Equal counts keep the DAO's order,
        // since the sort is stable.
        val weaponsByGameSystem = weaponStats
            .groupBy { stat ->
                val gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(stat.gameSystemName)
                gameSystem?.displayName ?: stat.gameSystemName
            }
            .mapValues { (_, stats) ->
                stats
                    .sortedByDescending { it.timesUsed }
                    .take(5)
                    .mapIndexed { index, weaponStat ->
                        RankedEntry(
                            rank = index + 1,
                            label = weaponStat.weaponName,
                            count = weaponStat.timesUsed,
                            gameSystemName = weaponStat.gameSystemName
                        )
                    }
            }

        return ComputedStats(
            lastComputedAt = snapshot.lastComputedAt,
            totalRosterCount = snapshot.totalRosterCount,
            rostersByGameSystem = rostersByGameSystem,
            favouriteFaction = favouriteFaction,
            topFactions = favouriteFactions,
            topUnits = favouriteUnits,
            totalPointsBuilt = totalPoints,
            pointsByBattlefieldRole = pointsByRoleBySystem,
            topWeaponsByGameSystem = weaponsByGameSystem,
            gamesPlayed = gameRecord.gamesPlayed,
            gameWins = gameRecord.wins,
            gameLosses = gameRecord.losses,
            gameDraws = gameRecord.draws,
            winRateByGameSystem = gameRecord.winRateByGameSystem
        )
    }

    /**
     * The snapshot is cleared too, so afterwards isStale returns true and getComputedStats returns
     * null.
     */
    override suspend fun clearAllStats() {
        dao.clearSnapshot()
        dao.clearGameSystemStats()
        dao.clearUnitStats()
        dao.clearFactionStats()
        dao.clearBattlefieldRoleStats()
        dao.clearWeaponStats()
    }

    /**
     * The defaults stand for "no completed games" and are what computeGameRecord returns when
     * there is nothing to count.
     */
    private data class GameRecord(
        val gamesPlayed: Int = 0,
        val wins: Int = 0,
        val losses: Int = 0,
        val draws: Int = 0,
        val winRateByGameSystem: List<RankedEntry> = emptyList()
    )


    /**
     * Reads the first emission of observeAll once, not a live stream. Only played games whose
     * outcome is not UNFINISHED count. A completed game whose outcome is not a win, loss or draw
     * still adds to gamesPlayed.
     */
    private suspend fun computeGameRecord(): GameRecord {
        val repo = gamesRepository ?: return GameRecord()
        val allGames = repo.observeAll().first()
        val playedGames = allGames.filter { it.isPlayed }
        val completedGames = playedGames.filter {
            GameOutcome.fromDb(it.outcome) != GameOutcome.UNFINISHED
        }
        if (completedGames.isEmpty()) return GameRecord()

        val wins = completedGames.count { GameOutcome.fromDb(it.outcome) == GameOutcome.WIN }
        val losses = completedGames.count { GameOutcome.fromDb(it.outcome) == GameOutcome.LOSS }
        val draws = completedGames.count { GameOutcome.fromDb(it.outcome) == GameOutcome.DRAW }

        /**
         * Games with no game system are dropped from the per-system list but still counted in the
         * totals above. Systems are ranked by games played, and the percentage is the win rate: 3
         * wins in 7 games is 42.86, which gives 43.0.
         */
        val winRatesList = completedGames
            .groupBy { it.gameSystem }
            .mapNotNull { (gameSystemName, games) ->
                val gameSystemName = gameSystemName ?: return@mapNotNull null
                // Game systems are matched here by enum name, unlike the repository lookup used
                // for rosters. An unmatched name is shown as it is stored.
                val gameSystem = GameSystem.entries.find { it.name == gameSystemName }
                val displayName = gameSystem?.displayName ?: gameSystemName
                val gameSystemWins = games.count { GameOutcome.fromDb(it.outcome) == GameOutcome.WIN }
                Triple(displayName, games.size, gameSystemWins)
            }
            .sortedByDescending { it.second }
            .mapIndexed { index, (displayName, total, gameSystemWins) ->
                RankedEntry(
                    rank = index + 1,
                    label = displayName,
                    count = total,
                    percentage = (gameSystemWins.toDouble() / total * 100).roundToInt().toDouble()
                )
            }

        return GameRecord(
            gamesPlayed = completedGames.size,
            wins = wins,
            losses = losses,
            draws = draws,
            winRateByGameSystem = winRatesList
        )
    }

}
