/*
 * Provides the AI-backed jobs: the game plan and the AI settings for the Games section, and the AI
 * host's calls for App services. Each job creates its view model or service inside remember, so it
 * lasts as long as that job's composition. Each screen reads the view model's flows with
 * collectAsState and calls its methods through Line buttons. Rosters come from a typed path
 * through openRosterFile. The game plan also reads the recorded games from the games repository
 * and the saved plans that its history repository keeps for that roster.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanStaleness
import com.selvivia.forcescore.export.GamePlanFormatter
import com.selvivia.forcescore.utils.RosterPaths
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterParser
import com.selvivia.forcesmodels.ai.AINotesInput
import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.services.JvmForcesWebAIService
import com.selvivia.forcesmodels.viewmodels.AISettingsViewModel
import com.selvivia.forcesmodels.viewmodels.GamePlanViewModel
import com.selvivia.forcesmodels.viewmodels.JvmAISettingsViewModel
import com.selvivia.forcesmodels.viewmodels.JvmGamePlanViewModel
import java.io.File
import kotlinx.coroutines.launch

/*
 * The AI jobs. The project has no screen for these view models, so each job shows
 * the view model's or the service's state as plain rows with a button per call.
 */

/** The jobs of "Games" that stand on the AI game plan: the plan, its saved history, the AI settings. */
fun gamePlanJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("AI game plan") { GamePlanJob(app, remember { app.appDatabase; JvmGamePlanViewModel() }) },
    DesktopJob("AI settings") { AISettingsJob(remember { JvmAISettingsViewModel() }) },
)

/** The job of "App services" that stands on the AI host. */
fun aiJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Forces AI") { AIServiceJob(remember { JvmForcesWebAIService() }) },
)

/** A roster file handed to the game plan as its force model. */
fun GamePlanViewModel.loadRosterFile(file: File) = openRosterFile(file).let { loadRosterFromBSParse(it.roster, null, it) }

/**
 * Missions reach this function untyped. Only the two known mission types have a name; any other
 * value, null included, shows as "none".
 */
private fun missionName(mission: Any?): String = when (mission) {
    is PrimaryMissionData -> mission.name
    is AoSBattleplanData -> mission.name
    else -> "none"
}

/**
 * A roster, a mission (or for 11th edition both Force Dispositions), the enemy and the game it
 * is for; the generated plan, and the plans saved for that roster.
 */
@Composable
fun GamePlanJob(app: DesktopApp, vm: GamePlanViewModel) {
    val faction by vm.armyFaction.collectAsState()
    val detachment by vm.detachment.collectAsState()
    val points by vm.pointsLimit.collectAsState()
    val system by vm.gameSystem.collectAsState()
    val stratagems by vm.availableStratagems.collectAsState()
    val mission by vm.selectedMission.collectAsState()
    val map by vm.selectedDeploymentMap.collectAsState()
    val choosing by vm.showMissionSelector.collectAsState()
    val enemy by vm.enemyArmy.collectAsState()
    val plan by vm.gamePlan.collectAsState()
    val generating by vm.isGenerating.collectAsState()
    val error by vm.errorMessage.collectAsState()
    // Shows an empty list until the repository's first emission, so no game rows appear before the
    // games load.
    val games by app.gamesRepository.observeAll().collectAsState(emptyList())
    // This one typed path is used by Open, by each game's "Plan for this game" button and by the
    // saved-plan history below.
    var path by remember { mutableStateOf("") }
    var enemyText by remember { mutableStateOf("") }
    var openError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Row {
            TextField(path, { path = it }, label = { Text("Roster file (.ros, .rosz, .json)") })
            // A failure shows its message. A success gives a null exception, which clears the
            // previous error. An exception without a message also shows nothing.
            Button(onClick = { openError = runCatching { vm.loadRosterFile(File(path)) }.exceptionOrNull()?.message }) { Text("Open") }
        }
        openError?.let { Text(it) }
        Text("$faction — ${detachment ?: "no detachment"} — $points pts — ${system.displayName}")
        Text("Stratagems: " + stratagems.joinToString { it.name })
        // The button turns on showMissionSelector, and the mission and map rows below then appear.
        Line("Mission: ${missionName(mission)}, deployment: ${map?.name ?: "none"}", "Choose mission" to vm::showMissionSelection)
        if (choosing) {
            // The available missions and deployment maps are fetched again on every recomposition
            // while the selector is shown.
            vm.getAvailableMissions().forEach { m -> Line(missionName(m), "Select" to { vm.selectMission(m) }) }
            vm.getAvailableDeploymentMaps().forEach { m -> Line(m.name, "Deploy" to { vm.selectDeploymentMap(m) }) }
        }
        // Only the 11th edition shows its dispositions, each with a button for our side and one
        // for the opponent's, plus its deployment patterns.
        if (system == GameSystem.warhammer40k11thEdition) {
            vm.dispositions11e.forEach { d -> Line(d.name, "Ours" to { vm.selectOwnDisposition(d.id) }, "Theirs" to { vm.selectOpponentDisposition(d.id) }) }
            vm.deploymentPatterns11e.forEach { p -> Line(p.name, "Deploy" to { vm.selectDeploymentPattern(p.id) }) }
        }
        Row {
            // The label shows the enemy the view model holds now; the typed text reaches the view
            // model only when "Set enemy" is pressed.
            TextField(enemyText, { enemyText = it }, label = { Text("Enemy army: $enemy") })
            Button(onClick = { vm.setEnemyArmy(enemyText) }) { Text("Set enemy") }
        }
        // Each recorded game passes its id, the typed roster path (which may be blank) and its
        // opponent faction as the plan's context.
        games.forEach { g -> Line("${g.gameSystem.orEmpty()} vs ${g.opponentName.orEmpty()}", "Plan for this game" to { vm.setGameContext(g.id, path, g.opponentFaction) }) }
        // An error message wins over "Generating…", which wins over an empty status. For example,
        // if generation is running and an error is already set, only the error shows.
        Line(error ?: if (generating) "Generating…" else "", "Generate" to vm::generateGamePlan, "Clear" to vm::clearGamePlan)
        // The markdown string is shown as raw text in a Text, without any markdown rendering.
        plan?.let { Text(GamePlanFormatter.asMarkdown(it)) }
        if (path.isNotBlank()) {
            // The flow is keyed on path, so it is not created again on each recomposition. Records
            // are looked up by the path's leaf name and not by the full path.
            val saved by remember(path) { vm.gamePlanHistoryRepository.observeForRoster(RosterPaths.leafName(path)) }.collectAsState(emptyList())
            saved.forEach { record ->
                val staleness by produceState(GamePlanStaleness.UNKNOWN, record) { value = vm.gamePlanHistoryRepository.staleness(record, path) }
                Line(
                    "${record.missionName} vs ${record.enemyArmy} ($staleness)",
                    "Open" to { vm.loadCachedPlan(record) },
                    "Delete" to { scope.launch { vm.gamePlanHistoryRepository.delete(record.id) } },
                )
            }
        }
    }
}

/** The OpenAI key that the game plan uses, the choice of own key, and a test of the AI service. */
@Composable
fun AISettingsJob(vm: AISettingsViewModel) {
    val isSet by vm.apiKeyIsSet.collectAsState()
    val useCustom by vm.useCustomApiKey.collectAsState()
    val testing by vm.isTestingAPI.collectAsState()
    val result by vm.testResult.collectAsState()
    val error by vm.errorMessage.collectAsState()
    var key by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Row {
            TextField(key, { key = it }, label = { Text("OpenAI API key") })
            // Saves whatever is in the field; the field itself is not cleared afterwards.
            Button(onClick = { vm.saveApiKey(key) }) { Text("Save") }
        }
        Line(
            "Key set: $isSet, own key: $useCustom",
            "Clear key" to vm::clearApiKey,
            (if (useCustom) "Use Forces AI" else "Use own key") to { vm.toggleUseCustomApiKey(!useCustom) },
            "Test" to vm::testAPIKey,
        )
        // An error message wins over "Testing…", which wins over the last test result, or blank
        // when there is none.
        Text(error ?: if (testing) "Testing…" else result.orEmpty())
    }
}

/** A roster's summary and notes, and each unit's analysis, name and notes, from the AI host. */
@Composable
fun AIServiceJob(service: JvmForcesWebAIService) {
    var path by remember { mutableStateOf("") }
    var force by remember { mutableStateOf<ForceInterface?>(null) }
    var answer by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Sets the placeholder at once, then runs the call in the composition's scope. A null answer
    // becomes blank and a thrown error becomes its message. All buttons share this one answer, so
    // whichever call finishes last sets the text.
    fun ask(call: suspend () -> String?) {
        answer = "…"
        scope.launch { answer = runCatching { call().orEmpty() }.getOrElse { it.message.orEmpty() } }
    }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Row {
            TextField(path, { path = it }, label = { Text("Roster file (.ros, .rosz, .json)") })
            // A failed open shows the error as the answer and sets force to null, so the
            // previously opened roster is dropped.
            Button(onClick = { force = runCatching { openRosterFile(File(path)) }.getOrElse { answer = it.message.orEmpty(); null } }) { Text("Open") }
        }
        // A row with no text, holding only the connection-test button.
        Line("", "Test connection" to { ask { service.testConnection() } })
        force?.let { f ->
            val forces = f.roster.forces.orEmpty()
            // The faction and the game system's display name are worked out from the open roster
            // on each recomposition and reused by every button below. Only "Name" passes the game
            // system object itself.
            val faction = AINotesInput.faction(forces)
            val system = f.gameSystem.displayName
            Line(
                f.roster.name.orEmpty(),
                "Roster summary" to { ask { service.summarizeRoster(RosterParser.encodeRoster(f.roster)) } },
                "Force notes" to { ask { service.generateForceNotes(faction, system, AINotesInput.forceUnitList(f, forces)) } },
            )
            // The units of all subdivisions are flattened into one list, with one row per unit and
            // three AI requests per row.
            f.subdivisions.flatMap { it.units }.forEach { u ->
                Line(
                    u.name,
                    "Analyse" to { ask { service.analyzeUnit(u.textDescription(), AINotesInput.unitGameSystemName(f.roster.gameSystemName, u)) } },
                    "Name" to { ask { service.generateUnitName(u.name, faction, f.gameSystem) } },
                    "Notes" to { ask { service.generateUnitNotes(u.textDescription(), faction, system) } },
                )
            }
        }
        // The single answer shared by every request on this screen.
        Text(answer)
    }
}
