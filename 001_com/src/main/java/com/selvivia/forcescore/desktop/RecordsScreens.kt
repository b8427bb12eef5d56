package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.games.GameOutcome
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.withNotes
import com.selvivia.forcescore.compose.games.DesktopGamesPlatform
import com.selvivia.forcescore.compose.games.GameFormState
import com.selvivia.forcescore.compose.games.GameRosterPickerDialog
import com.selvivia.forcescore.compose.games.GameWizardController
import com.selvivia.forcescore.compose.games.SharedGameCalendarView
import com.selvivia.forcescore.compose.games.SharedGameNotesEditorFields
import com.selvivia.forcescore.compose.games.handlePhotoPick
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.games.GameWizard
import com.selvivia.forcesmodels.games.GameWizardStep
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import kotlin.time.Clock
import kotlinx.coroutines.launch

/** The jobs of "Games" that stand on the games list: D1, D2 and D3 (D7 runs as games are played). */
fun recordsGamesJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Games list and calendar") {
        GamesJob(remember { GamesListViewModel(app.gamesRepository) }, remember { RosterMetaRepository(app.appDatabase.rosterMetaDAO()) }, app.settings)
    },
)

/** D2: saves the game of [form] with its new photos, and keeps my name for the next game. */
fun saveGameForm(vm: GamesListViewModel, form: GameFormState, settings: SettingsRepository) {
    vm.saveGame(form.buildGame(), form.pendingPhotos.toList(), form.deletePhotoIds.toList())
    settings.setLastGameMyName(form.myName.trim())
}

/** D1 to D3: the calendar of my games, the chosen game's details, where it is started, finished and noted, and the game wizard. */
@Composable
fun GamesJob(vm: GamesListViewModel, rosters: RosterMetaRepository, settings: SettingsRepository) {
    val unscheduled by vm.unscheduledGames.collectAsState()
    val upcoming by vm.upcomingGames.collectAsState()
    val played by vm.playedGames.collectAsState()
    var selected by remember { mutableStateOf<GameVO?>(null) }
    var form by remember { mutableStateOf<GameFormState?>(null) }
    form?.let { GameWizardJob(it, rosters, onSave = { saveGameForm(vm, it, settings) }, onClose = { form = null }); return }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(420.dp)) {
            TextButton({ form = GameFormState(GameVO(), settings.lastGameMyName.value) }) { Text("Log a game") }
            unscheduled.forEach { game -> Text(game.opponentName ?: "Game ${game.id}", Modifier.clickable { selected = game }.padding(8.dp)) }
            SharedGameCalendarView(upcoming, played, onSelectGame = { selected = it })
        }
        selected?.let { chosen ->
            val game = (unscheduled + upcoming + played).firstOrNull { it.id == chosen.id } ?: chosen
            Column(Modifier.padding(16.dp)) {
                Text("${game.myName ?: ""} vs ${game.opponentName ?: ""} · ${game.gameSystem ?: ""} · ${game.status}")
                if (game.myScore != null || game.opponentScore != null) Text("${game.myScore ?: "-"} : ${game.opponentScore ?: "-"} ${game.outcome}")
                var notes by remember(game.id) { mutableStateOf(game.notes.orEmpty()) }
                SharedGameNotesEditorFields(notes, { notes = it })
                Row {
                    TextButton({ vm.saveGame(game.withNotes(notes.ifBlank { null })) }) { Text("Save notes") }
                    TextButton({ form = GameFormState(game) }) { Text("Edit") }
                    val now = { Clock.System.now().toEpochMilliseconds() }
                    if (game.status == GameStatus.PLANNED.name) TextButton({ vm.startGame(game.id, now()) }) { Text("Start") }
                    if (game.status != GameStatus.PLAYED.name) TextButton({ vm.finishGame(game.id, now()) }) { Text("Finish") }
                    TextButton({ vm.deleteGame(game.id); selected = null }) { Text("Delete") }
                }
            }
        }
    }
}

/** D2: the game wizard over [form], step by step, with the roster picker and photos. */
@Composable
fun GameWizardJob(form: GameFormState, rosters: RosterMetaRepository, onSave: () -> Unit, onClose: () -> Unit) {
    val wizard = remember(form) { GameWizardController(form, mutableStateOf(0)) }
    val platform = remember { DesktopGamesPlatform() }
    val metas by rosters.observeAll().collectAsState(emptyList())
    var pickingRoster by remember { mutableStateOf(false) }
    val photoError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(metas) { form.syncRosterMeta(metas) }
    @Composable
    fun Choice(label: String, chosen: Boolean, onClick: () -> Unit) =
        Text((if (chosen) "● " else "○ ") + label, Modifier.clickable(onClick = onClick).padding(4.dp))
    @Composable
    fun Field(label: String, value: String, onChange: (String) -> Unit) = TextField(value, onChange, label = { Text(label) })
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text(wizard.progressLabel)
        when (wizard.step) {
            GameWizardStep.GAME_SYSTEM -> {
                GameStatus.entries.forEach { status -> Choice(status.name, form.status == status) { form.changeStatus(status) } }
                GameWizard.getSelectableGameSystems().forEach { system -> Choice(system.displayName, form.gameSystem == system) { form.selectGameSystem(system) } }
            }
            GameWizardStep.MATCHUP -> {
                Field("My name", form.myName) { form.myName = it }
                Field("Opponent", form.opponentName) { form.opponentName = it }
                Field("Opponent's faction", form.opponentFaction) { form.opponentFaction = it }
                Text("Roster: ${form.rosterFileName ?: "none"}", Modifier.clickable { pickingRoster = true }.padding(4.dp))
            }
            GameWizardStep.SETUP -> {
                Field("Mission", form.missionName) { form.missionName = it }
                Field("Points limit", form.pointsLimit) { form.pointsLimit = it }
                Field("Address", form.address) { form.address = it }
                TextButton({ scope.launch { handlePhotoPick(platform, form.pendingPhotos::add, photoError) } }) { Text("Add a photo (${form.pendingPhotos.size})") }
                photoError.value?.let { Text(it) }
            }
            GameWizardStep.RESULT -> {
                GameOutcome.entries.forEach { outcome -> Choice(outcome.name, form.outcome == outcome) { form.outcome = outcome } }
                Field("My score", form.myScore) { form.myScore = it }
                Field("Opponent's score", form.opponentScore) { form.opponentScore = it }
            }
        }
        Row {
            if (!wizard.isFirst) TextButton(wizard::back) { Text("Back") }
            if (wizard.isLast) TextButton({ onSave(); onClose() }) { Text("Save") }
            else TextButton(wizard::next, enabled = wizard.canAdvance) { Text("Next") }
            TextButton(onClose) { Text("Cancel") }
        }
    }
    if (pickingRoster) GameRosterPickerDialog(form, metas, platform) { pickingRoster = false }
}

