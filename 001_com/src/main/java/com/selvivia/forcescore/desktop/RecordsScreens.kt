package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.compose.games.SharedGameCalendarView
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import kotlin.time.Clock

/** The jobs of "Games" that stand on the games list: D1 and D3 (D7 runs as games are played). */
fun recordsGamesJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Games list and calendar") { GamesJob(remember { GamesListViewModel(app.gamesRepository) }) },
)

/** D1 and D3: the calendar of my games and the chosen game's details, where it is started and finished. */
@Composable
fun GamesJob(vm: GamesListViewModel) {
    val unscheduled by vm.unscheduledGames.collectAsState()
    val upcoming by vm.upcomingGames.collectAsState()
    val played by vm.playedGames.collectAsState()
    var selected by remember { mutableStateOf<GameVO?>(null) }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(420.dp)) {
            unscheduled.forEach { game -> Text(game.opponentName ?: "Game ${game.id}", Modifier.clickable { selected = game }.padding(8.dp)) }
            SharedGameCalendarView(upcoming, played, onSelectGame = { selected = it })
        }
        selected?.let { chosen ->
            val game = (unscheduled + upcoming + played).firstOrNull { it.id == chosen.id } ?: chosen
            Column(Modifier.padding(16.dp)) {
                Text("${game.myName ?: ""} vs ${game.opponentName ?: ""} · ${game.gameSystem ?: ""} · ${game.status}")
                if (game.myScore != null || game.opponentScore != null) Text("${game.myScore ?: "-"} : ${game.opponentScore ?: "-"} ${game.outcome}")
                game.notes?.let { Text(it) }
                Row {
                    val now = { Clock.System.now().toEpochMilliseconds() }
                    if (game.status == GameStatus.PLANNED.name) TextButton({ vm.startGame(game.id, now()) }) { Text("Start") }
                    if (game.status != GameStatus.PLAYED.name) TextButton({ vm.finishGame(game.id, now()) }) { Text("Finish") }
                    TextButton({ vm.deleteGame(game.id); selected = null }) { Text("Delete") }
                }
            }
        }
    }
}
