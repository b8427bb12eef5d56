package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.compose.components.SharedFactionBadge
import com.selvivia.forcescore.compose.components.parseHexColorOrNull
import com.selvivia.forcescore.games.live.GameDeepLinks
import com.selvivia.forcescore.games.live.LiveGameCardCoordinator
import com.selvivia.forcescore.games.live.LiveGameCrest
import com.selvivia.forcescore.helpers.SnippetDetector
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.reporting.DesktopReportingIdentity
import com.selvivia.forcescore.stats.RosterDataProviderImpl
import com.selvivia.forcescore.stats.StatsRepositoryImpl
import com.selvivia.forcescore.stats.StatsViewModel

/** [app]'s games, with the reporting identity that lets played games be reported. */
fun createGamesRepository(app: DesktopApp): GamesRepository = app.appDatabase.let { db ->
    GamesRepository(
        db.gameDAO(), db.gamePlanRecordDAO(), db.gamePhotoDAO(),
        identity = DesktopReportingIdentity(), scoringDAO = db.scoringSessionDAO(), rosterMetaDAO = db.rosterMetaDAO(),
    )
}

/** The statistics view model: the stats of the rosters on disk and of [app]'s logged games. */
fun createStatsViewModel(app: DesktopApp): StatsViewModel =
    StatsViewModel(StatsRepositoryImpl(app.gamesRepository), RosterDataProviderImpl())

/** The keyword snippets of the app's knowledge file, `useless_knowledge.json` on the classpath. */
fun loadKnowledge(app: DesktopApp) = UselessKnowledgeHelper(
    DesktopApp::class.java.getResourceAsStream("/useless_knowledge.json")!!.use { it.bufferedReader().readText() }, app.settings,
)

/**
 * The coordinator of the live card of the game in progress, over [app]'s games, scoring and rosters,
 * with the crests of the snippets that the factions name.
 */
fun createLiveGameCardCoordinator(app: DesktopApp, games: GamesRepository = app.gamesRepository): LiveGameCardCoordinator {
    val snippets = SnippetDetector(app.knowledge.getKeywordDetectedSnippets())
    return LiveGameCardCoordinator(games, app.gameScoringRepository, app.rosterMetaRepository, snippets::snippet)
}

/** The job of "Games" that needs no games screen: the live game card. */
fun liveGameJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Live game card") { LiveGameCardJob(remember { createLiveGameCardCoordinator(app) }) { link -> GamesJob(app, link) } },
)

/** The live card of the game in progress with its crests and round, and its links, each opening the game it names in [openGame]. */
@Composable
fun LiveGameCardJob(coordinator: LiveGameCardCoordinator, openGame: @Composable (GameDeepLinks.Request) -> Unit) {
    val cards by remember(coordinator) { coordinator.observeCardList() }.collectAsState(emptyList())
    var opened by remember { mutableStateOf<GameDeepLinks.Request?>(null) }
    opened?.let { link -> Column { TextButton({ opened = null }) { Text("Back to the card") }; openGame(link) }; return }
    @Composable
    fun Crest(crest: LiveGameCrest?) = crest?.let { c ->
        parseHexColorOrNull(c.backgroundHex)?.let { SharedFactionBadge(it, null, secondaryColor = parseHexColorOrNull(c.tintHex)) }
    }
    Column(Modifier.padding(16.dp)) {
        if (cards.isEmpty()) Text("No game in progress")
        cards.forEach { card ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Crest(card.identity.myCrest)
                Text("${card.identity.myName} vs ${card.identity.opponentName} · ${card.identity.gameSystemShortName ?: card.identity.gameSystemName ?: ""}", Modifier.padding(horizontal = 8.dp))
                Crest(card.identity.opponentCrest)
            }
            val state = card.state
            val round = state.round?.let { "${state.roundLabel ?: ""} $it${state.totalRounds?.let { total -> "/$total" } ?: ""} · " } ?: ""
            Text("${state.myScore ?: 0} : ${state.opponentScore ?: 0} · $round${state.missionName ?: ""}")
            listOf(card.identity.trackerUrl, GameDeepLinks.game(card.identity.gameId)).forEach { url ->
                Text(url, Modifier.clickable { opened = GameDeepLinks.parse(url) }.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
