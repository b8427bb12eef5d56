package com.selvivia.forcescore.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcescore.games.live.LiveGameCardCoordinator
import com.selvivia.forcescore.reporting.DesktopReportingIdentity
import com.selvivia.forcescore.stats.RosterDataProviderImpl
import com.selvivia.forcescore.stats.StatsRepositoryImpl
import com.selvivia.forcescore.stats.StatsViewModel

/** [app]'s games, with the reporting identity that lets played games be reported (D7). */
fun createGamesRepository(app: DesktopApp): GamesRepository = app.appDatabase.let { db ->
    GamesRepository(
        db.gameDAO(), db.gamePlanRecordDAO(), db.gamePhotoDAO(),
        identity = DesktopReportingIdentity(), scoringDAO = db.scoringSessionDAO(), rosterMetaDAO = db.rosterMetaDAO(),
    )
}

/** E5's view model: the stats of the rosters on disk and of [app]'s logged games. */
fun createStatsViewModel(app: DesktopApp): StatsViewModel =
    StatsViewModel(StatsRepositoryImpl(app.gamesRepository), RosterDataProviderImpl())

/** D6's coordinator: the live card of the game in progress, over [app]'s games, scoring and rosters. */
fun createLiveGameCardCoordinator(app: DesktopApp, games: GamesRepository = app.gamesRepository) = app.appDatabase.let { db ->
    LiveGameCardCoordinator(games, GameScoringRepository(db.scoringSessionDAO(), db.gameDAO()), RosterMetaRepository(db.rosterMetaDAO()), snippet = { null })
}

/** The job of "Games" that needs no games screen: D6. */
fun liveGameJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Live game card") { LiveGameCardJob(remember { createLiveGameCardCoordinator(app) }) },
)

/** D6: the live card of the game in progress and its link. */
@Composable
fun LiveGameCardJob(coordinator: LiveGameCardCoordinator) {
    val cards by remember(coordinator) { coordinator.observeCardList() }.collectAsState(emptyList())
    Column(Modifier.padding(16.dp)) {
        if (cards.isEmpty()) Text("No game in progress")
        cards.forEach { card ->
            Text("${card.identity.myName} vs ${card.identity.opponentName} · ${card.identity.gameSystemName ?: ""}")
            Text("${card.state.myScore ?: 0} : ${card.state.opponentScore ?: 0} · ${card.state.roundLabel ?: ""} ${card.state.missionName ?: ""}")
            Text(card.identity.trackerUrl)
        }
    }
}
