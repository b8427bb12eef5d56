/*
 * Builds the desktop "Games" screens: the games list and calendar with a details pane, the score
 * tracker, the game plan, and the step-by-step wizard that logs or edits a game. GamesJob holds
 * the navigation state and checks it in a fixed order: an open wizard form takes the whole screen,
 * then the score tracker, then an open plan, and otherwise the list beside the selected game's
 * details. GameDetails sends every change back through a GameDetailsActions built in GamesJob,
 * which forwards it to GamesListViewModel or the games repository. The wizard edits a
 * GameFormState in place, and saveGameForm writes the game and stores my name for the next form.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanStaleness
import com.selvivia.forcescore.appdatabase.games.GameOutcome
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.withNotes
import com.selvivia.forcescore.compose.components.SharedGameDetailsTabBar
import com.selvivia.forcescore.compose.games.DesktopGamesPlatform
import com.selvivia.forcescore.compose.games.GameDetailsActions
import com.selvivia.forcescore.compose.games.GameFormState
import com.selvivia.forcescore.compose.games.GameRosterPickerDialog
import com.selvivia.forcescore.compose.games.GameWizardController
import com.selvivia.forcescore.compose.games.GamesPlatform
import com.selvivia.forcescore.compose.games.SharedGameCalendarView
import com.selvivia.forcescore.compose.games.SharedGameNotesEditorFields
import com.selvivia.forcescore.compose.games.decodeThumbnail
import com.selvivia.forcescore.compose.games.gameScoreLine
import com.selvivia.forcescore.compose.games.gameStatusLine
import com.selvivia.forcescore.compose.games.gameTitle
import com.selvivia.forcescore.compose.games.handlePhotoPick
import com.selvivia.forcescore.compose.games.loadPlanStaleness
import com.selvivia.forcescore.compose.games.pickPhotoInto
import com.selvivia.forcescore.compose.games.rosterDisplayName
import com.selvivia.forcescore.compose.games.scoring.SharedScoreCard
import com.selvivia.forcescore.compose.games.scoring.SharedScoreTimelineChart
import com.selvivia.forcescore.games.live.GameDeepLinks
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.games.GameDetailsTab
import com.selvivia.forcesmodels.games.GameWizard
import com.selvivia.forcesmodels.games.GameWizardStep
import com.selvivia.forcesmodels.scoring.ScoreTimelines
import com.selvivia.forcesmodels.viewmodels.GamePlanViewModel
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import com.selvivia.forcesmodels.viewmodels.JvmGamePlanViewModel
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.launch

/** The jobs of "Games" that stand on the games list: the list and calendar, logging a game and its details (the game report runs as games are played). */
fun recordsGamesJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Games list and calendar") { GamesJob(app) },
)

/** Saves the game of [form] with its new photos, and keeps my name for the next game. */
fun saveGameForm(vm: GamesListViewModel, form: GameFormState, settings: SettingsRepository) {
    // The photo lists are copied with toList, so later edits to the form's own lists do not change
    // what was handed to saveGame.
    vm.saveGame(form.buildGame(), form.pendingPhotos.toList(), form.deletePhotoIds.toList())
    // The trimmed name is read back through lastGameMyName when "Log a game" starts a new form, so
    // "  Ann " becomes "Ann".
    settings.setLastGameMyName(form.myName.trim())
}

/**
 * The calendar of my games, the chosen game's details, where it is started, finished and
 * noted, its score tracker and game plan, and the game wizard. A game [link] opens the game it names.
 */
@Composable
fun GamesJob(app: DesktopApp, link: GameDeepLinks.Request? = null) {
    // Remembered without a key, so one view model lives for the whole screen, and its three game
    // lists keep collecting across recompositions.
    val vm = remember { GamesListViewModel(app.gamesRepository) }
    val rosters = app.rosterMetaRepository
    val settings = app.settings
    val unscheduled by vm.unscheduledGames.collectAsState()
    val upcoming by vm.upcomingGames.collectAsState()
    val played by vm.playedGames.collectAsState()
    // A deep link preselects its game and can open the tracker at once. Neither remember has a
    // key, so both values are read only at first composition; a different link passed later
    // changes neither.
    var selected by remember { mutableStateOf(link?.gameId) }
    var tracking by remember { mutableStateOf(link?.opensTracker == true) }
    var planning by remember { mutableStateOf<GamePlanViewModel?>(null) }
    // Keyed on selected, so picking another game leaves notes edit mode.
    var editingNotes by remember(selected) { mutableStateOf(false) }
    var form by remember { mutableStateOf<GameFormState?>(null) }
    val scoring = remember { createGameScoringViewModel(app) }
    val platform = remember { DesktopGamesPlatform() }
    val scope = rememberCoroutineScope()
    // An open form replaces the whole screen, and the return skips everything below. The wizard
    // calls onSave before onClose, so after a save the form is cleared and the list shows again.
    form?.let { GameWizardJob(it, rosters, onSave = { saveGameForm(vm, it, settings) }, onClose = { form = null }); return }
    @Composable
    fun Back(onBack: () -> Unit, screen: @Composable () -> Unit) = Column { TextButton(onBack) { Text("Back to the game") }; screen() }
    // The tracker appears only when a game is selected and tracking is set. If tracking is set
    // with no selection, the code falls through to the plan and list checks. The LaunchedEffect
    // reloads scoring whenever the tracked id changes.
    selected?.takeIf { tracking }?.let { id ->
        LaunchedEffect(id) { scoring.load(id) }
        Back({ tracking = false }) { ScoreGameJob(scoring, app.gamesRepository) }
        return
    }
    // Checked after the tracker, so if both tracking and planning are set, the tracker is shown.
    planning?.let { plans -> Back({ planning = null }) { GamePlanJob(app, plans) }; return }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(420.dp)) {
            // A new form starts from an empty GameVO and the last stored name.
            TextButton({ form = GameFormState(GameVO(), settings.lastGameMyName.value) }) { Text("Log a game") }
            // Unscheduled games sit above the calendar, which takes only upcoming and played
            // games; a game with no opponent name shows as "Game 7".
            unscheduled.forEach { game -> Text(game.opponentName ?: "Game ${game.id}", Modifier.clickable { selected = game.id }.padding(8.dp)) }
            SharedGameCalendarView(upcoming, played, onSelectGame = { selected = it.id })
        }
        (unscheduled + upcoming + played).firstOrNull { it.id == selected }?.let { game ->
            fun plan(setUp: GamePlanViewModel.() -> Unit) { planning = JvmGamePlanViewModel().apply(setUp) }
            // The selected game is looked up in all three lists, so a game that no list holds any
            // more, such as one just deleted, shows no details pane. plan builds a fresh
            // JvmGamePlanViewModel, applies the setup, and assigning planning switches to the plan
            // screen on the next composition. onViewPlan loads the saved record in the coroutine
            // scope; if none is found, nothing opens.
            val actions = GameDetailsActions(
                onEdit = { form = GameFormState(game) },
                onEditNotes = { editingNotes = true },
                onSetTag = {},
                onSaveNotes = { vm.saveGame(game.withNotes(it.ifBlank { null })); editingNotes = false },
                onViewPlan = { summary -> scope.launch { app.gamesRepository.plan(summary.id)?.let { record -> plan { loadCachedPlan(record) } } } },
                onGeneratePlan = {
                    plan {
                        // A roster that fails to load is dropped by runCatching, so the plan still
                        // opens with the game context. A game with no roster path skips the load.
                        game.rosterFilePath?.let { runCatching { loadRosterFile(File(it)) } }
                        setGameContext(game.id, game.rosterFilePath, game.opponentFaction)
                    }
                },
                onDeletePlan = vm::deletePlan,
                onAddPhoto = { vm.addPhoto(game.id, it) },
                onDeletePhoto = vm::deletePhoto,
                onOpenScoreTracker = { tracking = true },
                planStaleness = { summary -> game.rosterFilePath?.let { app.gamesRepository.planStaleness(summary, it) } ?: GamePlanStaleness.UNKNOWN },
            )
            // The roster metadata lets GameDetails turn the game's roster file name into a display
            // name.
            val metas by remember { rosters.observeAll() }.collectAsState(emptyList())
            GameDetails(app, game, metas, actions, platform, editingNotes) {
                // now is called when a button is clicked, not at composition, so the stored time
                // is the time of the click.
                val now = { Clock.System.now().toEpochMilliseconds() }
                // Status is stored as the enum name. Start shows only for PLANNED games, and
                // Finish for any status except PLAYED, so a planned game can also be finished
                // directly.
                if (game.status == GameStatus.PLANNED.name) TextButton({ vm.startGame(game.id, now()) }) { Text("Start") }
                if (game.status != GameStatus.PLAYED.name) TextButton({ vm.finishGame(game.id, now()) }) { Text("Finish") }
                // Clearing selected right after the delete hides the details pane without waiting
                // for the lists to update.
                TextButton({ vm.deleteGame(game.id); selected = null }) { Text("Delete") }
            }
        }
    }
}

/**
 * [game] on the project's tab bar: its overview (players, roster, mission, points, address,
 * notes and saved plans), its score with the timeline, and its photos, each change through [actions].
 */
@Composable
fun GameDetails(
    app: DesktopApp,
    game: GameVO,
    metas: List<RosterMetaVO>,
    actions: GameDetailsActions,
    platform: GamesPlatform,
    editingNotes: Boolean,
    statusButtons: @Composable () -> Unit,
) {
    // Keyed on the game id, so opening another game returns to the overview tab.
    var tab by remember(game.id) { mutableStateOf(GameDetailsTab.OVERVIEW) }
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        SharedGameDetailsTabBar(GameDetailsTab.entries, tab, { tab = it })
        Text(gameTitle(game), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
        Text(gameStatusLine(game, platform))
        when (tab) {
            GameDetailsTab.OVERVIEW -> {
                // gameSystem holds an enum name; a name that matches no entry is shown raw, and
                // null is shown as empty.
                val system = GameSystem.entries.find { it.name == game.gameSystem }?.displayName ?: game.gameSystem.orEmpty()
                // For example: "Ann vs Bob (Orks) · " followed by the system name; the faction
                // part is left out when there is none.
                Text("${game.myName ?: ""} vs ${game.opponentName ?: ""}${game.opponentFaction?.let { " ($it)" } ?: ""} · $system")
                rosterDisplayName(game.rosterFileName, metas)?.let { Text("Roster: $it") }
                game.missionName?.let { Text("Mission: $it") }
                game.pointsLimit?.let { Text("Points: $it") }
                game.address?.let { Text("Address: $it") }
                // The draft is keyed on the game id and editingNotes, so entering edit mode
                // reseeds it from the saved notes, and leaving edit mode throws away unsaved text.
                var notes by remember(game.id, editingNotes) { mutableStateOf(game.notes.orEmpty()) }
                if (editingNotes) {
                    SharedGameNotesEditorFields(notes, { notes = it })
                    // GamesJob's handler stores blank notes as null and leaves edit mode.
                    TextButton({ actions.onSaveNotes?.invoke(notes) }) { Text("Save notes") }
                } else game.notes?.let { Text(it) }
                Row {
                    TextButton(actions.onEdit) { Text("Edit") }
                    TextButton(actions.onEditNotes) { Text("Edit notes") }
                    statusButtons()
                }
                val plans by remember(game.id) { app.gamesRepository.observePlanSummaries(game.id) }.collectAsState(emptyList())
                // Each plan's staleness shows UNKNOWN until loadPlanStaleness supplies a value,
                // and it is loaded again when that plan summary changes.
                plans.forEach { plan ->
                    val staleness by produceState(GamePlanStaleness.UNKNOWN, plan) { loadPlanStaleness(actions, plan) }
                    Line(
                        "Plan: ${plan.missionName} vs ${plan.enemyArmy} ($staleness)",
                        "View" to { actions.onViewPlan(plan) },
                        "Delete" to { actions.onDeletePlan?.invoke(plan.id) },
                    )
                }
                TextButton(actions.onGeneratePlan) { Text("Plan this game") }
            }
            GameDetailsTab.SCORE -> {
                // The score line is shown only when gameScoreLine returns a value, followed by the
                // outcome.
                gameScoreLine(game)?.let { Text("$it · ${game.outcome}") }
                // The session stays null until one is stored for this game; with none, only the
                // tracker button is shown.
                val session by remember(game.id) { app.gameScoringRepository.observeSession(game.id) }.collectAsState(null)
                session?.let {
                    SharedScoreCard(it, it.results())
                    // The chart's round axis uses the round label from the session's own
                    // terminology.
                    SharedScoreTimelineChart(ScoreTimelines.of(it), roundLabel = it.configuration.terminology.roundLabel)
                }
                TextButton(actions.onOpenScoreTracker) { Text("Open score tracker") }
            }
            GameDetailsTab.MEDIA -> {
                val photos by remember(game.id) { app.gamesRepository.observePhotos(game.id) }.collectAsState(emptyList())
                val photoError = remember { mutableStateOf<String?>(null) }
                TextButton({ scope.launch { pickPhotoInto(platform, actions, photoError) } }) { Text("Add a photo (${photos.size})") }
                photoError.value?.let { Text(it) }
                // Each thumbnail is decoded in the background, keyed on photo.id, with 480 passed
                // to decodeThumbnail. A text label stands in until decoding finishes, and stays if
                // decoding gives null.
                photos.forEach { photo ->
                    val bitmap by produceState<ImageBitmap?>(null, photo.id) { value = decodeThumbnail(photo.imageData, 480) }
                    Row {
                        bitmap?.let { Image(it, "Photo ${photo.id}", Modifier.height(160.dp)) } ?: Text("Photo ${photo.id}")
                        TextButton({ actions.onDeletePhoto?.invoke(photo.id) }) { Text("Delete") }
                    }
                }
            }
        }
    }
}

/** The game wizard over [form], step by step, with the roster picker and photos. */
@Composable
fun GameWizardJob(form: GameFormState, rosters: RosterMetaRepository, onSave: () -> Unit, onClose: () -> Unit) {
    // Remembered per form with a fresh step counter starting at 0, so each new form opens on the
    // first step.
    val wizard = remember(form) { GameWizardController(form, mutableStateOf(0)) }
    val platform = remember { DesktopGamesPlatform() }
    val metas by rosters.observeAll().collectAsState(emptyList())
    var pickingRoster by remember { mutableStateOf(false) }
    val photoError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Runs again whenever the roster list changes, keeping the form's roster data in step with the
    // stored metadata.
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
                // The first step sets both the game's status and its game system.
                GameStatus.entries.forEach { status -> Choice(status.name, form.status == status) { form.changeStatus(status) } }
                GameWizard.getSelectableGameSystems().forEach { system -> Choice(system.displayName, form.gameSystem == system) { form.selectGameSystem(system) } }
            }
            GameWizardStep.MATCHUP -> {
                Field("My name", form.myName) { form.myName = it }
                Field("Opponent", form.opponentName) { form.opponentName = it }
                Field("Opponent's faction", form.opponentFaction) { form.opponentFaction = it }
                // Clicking the roster line opens the picker dialog drawn at the end of this
                // screen.
                Text("Roster: ${form.rosterFileName ?: "none"}", Modifier.clickable { pickingRoster = true }.padding(4.dp))
            }
            GameWizardStep.SETUP -> {
                Field("Mission", form.missionName) { form.missionName = it }
                Field("Points limit", form.pointsLimit) { form.pointsLimit = it }
                Field("Address", form.address) { form.address = it }
                // Photos go into the form's pendingPhotos, and saveGameForm passes them to
                // saveGame together with the game.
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
            // Back is hidden on the first step. The last step shows Save, which saves and then
            // closes; the other steps show Next, disabled until canAdvance is true.
            if (!wizard.isFirst) TextButton(wizard::back) { Text("Back") }
            if (wizard.isLast) TextButton({ onSave(); onClose() }) { Text("Save") }
            else TextButton(wizard::next, enabled = wizard.canAdvance) { Text("Next") }
            TextButton(onClose) { Text("Cancel") }
        }
    }
    // Drawn after the column so it appears over the wizard; closing it clears pickingRoster.
    if (pickingRoster) GameRosterPickerDialog(form, metas, platform) { pickingRoster = false }
}

