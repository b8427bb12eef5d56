/*
 * Builds the desktop "Score a game" job: a list of stored games and, for the game loaded into a
 * [GameScoringViewModel], buttons that start a session, add points, undo, redo, advance the round
 * and complete it. The game list comes straight from the games repository's flow. The loaded game,
 * the session and its results come from the view model's state flows. Each button only calls the
 * view model, and the screen redraws from what those flows emit next. [gamesJobs] remembers the
 * view model, so it survives recomposition of the job's screen.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.games.scoring.SharedScoreCard
import com.selvivia.forcescore.compose.games.scoring.SharedScoreTimelineChart
import com.selvivia.forcesmodels.scoring.ScoreTimelines
import com.selvivia.forcesmodels.viewmodels.GameScoringViewModel

/** The scoring view model over [app]'s games and scoring sessions. */
fun createGameScoringViewModel(app: DesktopApp): GameScoringViewModel =
    GameScoringViewModel(app.gamesRepository, app.gameScoringRepository)

/** The jobs of "Games" that stand on the scoring models: scoring a game. */
fun gamesJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Score a game") { ScoreGameJob(remember { createGameScoringViewModel(app) }, app.gamesRepository) },
)

/** Pick a game, start a session, score turn by turn, undo, and see the score card. */
@Composable
fun ScoreGameJob(vm: GameScoringViewModel, games: com.selvivia.forcescore.appdatabase.games.GamesRepository) {
    // Starts as an empty list and fills when the repository's flow emits; tapping a row loads that
    // game's id into the view model.
    val all by games.observeAll().collectAsState(emptyList())
    val game by vm.game.collectAsState()
    val session by vm.session.collectAsState()
    val results by vm.results.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        all.forEach { g -> Text("${g.gameSystem.orEmpty()} vs ${g.opponentName.orEmpty()}", Modifier.clickable { vm.load(g.id) }.padding(vertical = 4.dp)) }
        // Shown only while a game is loaded without a session; once the session flow emits a
        // session, this button goes and the scoring controls appear.
        if (game != null && session == null) Button(onClick = { vm.startQuickSession() }) { Text("Start scoring") }
        session?.let { s ->
            val category = s.configuration.categories.first()
            Row {
                // Every player's button scores the first category by its quick step, so with a
                // step of 5 each press adds 5 to that player.
                s.players.forEach { p -> Button(onClick = { vm.score(p.id, category.id, category.quickScoreStep) }, Modifier.padding(end = 8.dp)) { Text("+${category.quickScoreStep} ${p.name}") } }
                Button(onClick = { vm.undo() }) { Text("Undo") }
                Button(onClick = { vm.redo() }, Modifier.padding(start = 8.dp)) { Text("Redo") }
                // Asks for the round after the one shown, for example 3 when round 2 is shown; the
                // new round is read back from the session.
                Button(onClick = { vm.setRound(s.currentRound + 1) }, Modifier.padding(start = 8.dp)) { Text("Next round") }
                Button(onClick = { vm.complete() }, Modifier.padding(start = 8.dp)) { Text("Complete") }
            }
            Text("${s.configuration.terminology.roundLabel} ${s.currentRound} · ${s.status}")
            SharedScoreCard(s, results)
            // The timeline is derived from the session again on each recomposition.
            SharedScoreTimelineChart(ScoreTimelines.of(s), roundLabel = s.configuration.terminology.roundLabel)
        }
    }
}
