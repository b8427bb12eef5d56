/*
 * Builds the desktop "Reference" jobs as Compose screens over the game-system view models. Each
 * screen collects its view model's flows with collectAsState, so a new value from the model
 * redraws the column. Its buttons call back into the model, which publishes the next state. Rows
 * come from the Line helper, which takes a text and pairs of a button label and an action. Each
 * view model is made inside remember in referenceJobs, so it is built and loaded once for as long
 * as that job stays composed.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.W40k11eDeploymentMapView
import com.selvivia.forcescore.compose.W40k11eMissionInfoDialog
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.helpers.NameGeneratorHelper
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.missions.W40k11eMatrix
import com.selvivia.forcesmodels.missions.W40k11eMissionAdapter
import com.selvivia.forcesmodels.viewmodels.MissionsViewModel
import com.selvivia.forcesmodels.viewmodels.StrategemsViewModel
import com.selvivia.forcesmodels.viewmodels.UnifiedMissionsViewModel
import com.selvivia.forcesmodels.viewmodels.W40k11eMissionsViewModel

/** The jobs of "Reference" that stand on the game-system models: stratagems, missions and the name generator. */
fun referenceJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Stratagems") { StratagemsJob(remember { app.appDatabase; StrategemsViewModel().also { it.loadData() } }) },
    DesktopJob("Missions and deployments (11th edition)") { W40k11eMissionsJob(remember { W40k11eMissionsViewModel().also { it.loadData() } }) },
    DesktopJob("Missions (10th edition)") { MissionsJob(remember { MissionsViewModel().also { it.initialize() } }) },
    DesktopJob("Missions and battleplans") { UnifiedMissionsJob(remember { UnifiedMissionsViewModel() }) },
    DesktopJob("Name generator") { NameGeneratorJob(NameGeneratorHelper.shared) },
)


/**
 * The stratagems of wahapedia (10th edition) or of the datacards (11th edition), filtered by
 * an army's faction and detachment, or by a faction and one of its detachments.
 */
@Composable
fun StratagemsJob(vm: StrategemsViewModel) {
    val factions by vm.factions.collectAsState()
    val detachments by vm.detachments.collectAsState()
    val shown by vm.filteredStratagems.collectAsState()
    val error by vm.errorMessage.collectAsState()
    val updated by vm.lastUpdateTime.collectAsState()
    // The army and detachment texts live only in this screen and reach the view model only when
    // "Filter for army" is pressed.
    var army by remember { mutableStateOf("") }
    var detachment by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        // The status text shows the error in place of the update time whenever there is one. The
        // two edition buttons reload with a different GameSystem and a different flag, false for
        // 10th and true for 11th.
        Line(
            error ?: "Updated: $updated",
            "10th edition" to { vm.loadData(GameSystem.warhammer40k10thEdition, false) },
            "11th edition" to { vm.loadData(GameSystem.warhammer40k11thEdition, true) },
            "Refresh" to vm::refreshData,
        )
        Row {
            TextField(army, { army = it }, label = { Text("Army faction") })
            TextField(detachment, { detachment = it }, label = { Text("Detachment") })
            // A blank detachment field is sent as null, so an empty or all-space text never
            // reaches the filter as a detachment name.
            Button(onClick = { vm.filterByArmyFaction(army, detachment.ifBlank { null }) }) { Text("Filter for army") }
        }
        factions.forEach { faction ->
            Line("${faction.name} (${vm.getStratagemCount(faction.id)})", "All" to { vm.filterByFactionId(faction.id) })
            // The remember is keyed on the detachments list and the faction, so the per-faction
            // lookup runs again only when the detachments flow emits a new list or the row's
            // faction changes, not on every recomposition.
            remember(detachments, faction) { vm.getDetachmentsForFaction(faction.id) }.forEach { d ->
                Line("    ${d.name}", "Show" to { vm.filterByFactionId(faction.id, d.name) })
            }
        }
        // The list shows whatever filteredStratagems holds after the last load or filter; a
        // stratagem with a null detachment is labelled "Core".
        shown.forEach { Text("${it.name} — ${it.costDisplay()} — ${it.type} — ${it.phase} — ${it.detachment ?: "Core"}", Modifier.padding(vertical = 4.dp)) }
    }
}

/** The 10th-edition mission pack: deployment maps, primary and secondary missions, a random pick. */
@Composable
fun MissionsJob(vm: MissionsViewModel) {
    val maps by vm.deploymentMaps.collectAsState()
    val primaries by vm.primaryMissions.collectAsState()
    val secondaries by vm.secondaryMissions.collectAsState()
    val map by vm.selectedDeploymentMap.collectAsState()
    val primary by vm.selectedPrimaryMission.collectAsState()
    val chosen by vm.selectedSecondaryMissions.collectAsState()
    val error by vm.errorMessage.collectAsState()
    val updated by vm.lastUpdateTime.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Line(error ?: "Updated: $updated", "Random mission" to vm::generateRandomMission, "Refresh" to vm::refreshData)
        // getMissionSummary reads the model directly, so keying the remember on the chosen map,
        // primary and secondaries is what makes the summary refresh when any of them changes.
        Text(remember(map, primary, chosen) { vm.getMissionSummary() })
        maps.forEach { Line(it.name, "Deploy" to { vm.selectDeploymentMap(it) }) }
        primaries.forEach { Line("${it.name} — ${it.description}", "Primary" to { vm.selectPrimaryMission(it) }) }
        secondaries.forEach {
            // The button depends on whether this secondary is already among the chosen: "Remove"
            // if it is, "Add" if not. The same row therefore toggles it.
            Line(it.name, if (it in chosen) "Remove" to { vm.removeSecondaryMission(it) } else "Add" to { vm.addSecondaryMission(it) })
        }
    }
}

/** Missions of 40K and the Age of Sigmar battleplans and battle tactics, per game system. */
@Composable
fun UnifiedMissionsJob(vm: UnifiedMissionsViewModel) {
    val system by vm.selectedGameSystem.collectAsState()
    val primaries by vm.w40kPrimaryMissions.collectAsState()
    val maps by vm.w40kDeploymentMaps.collectAsState()
    val battleplans by vm.aosBattleplans.collectAsState()
    val tactics by vm.aosBattleTactics.collectAsState()
    val chosenTactics by vm.selectedAosBattleTactics.collectAsState()
    val summary by vm.missionSummary.collectAsState()
    val loading by vm.isLoading.collectAsState()
    val error by vm.errorMessage.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        // the title on a line of its own, so the three system buttons leave it the window's width
        Text("${system.displayName}: ${vm.getMissionPackName()}")
        // The empty text leaves the row to its three system buttons; the mapped list of pairs is
        // turned into an array and spread into Line's vararg.
        Line(
            "",
            *listOf(GameSystem.warhammer40k10thEdition, GameSystem.warhammer40k11thEdition, GameSystem.warhammerAgeOfSigmar4thEdition)
                .map { it.displayName to { vm.selectGameSystem(it) } }.toTypedArray(),
        )
        // The status shows the error first, else "Downloading…" while loading, else nothing.
        Line(error ?: if (loading) "Downloading…" else "", "Download" to vm::downloadMissions, "Random" to vm::generateRandomMission)
        Text(summary)
        // The 40K rows and the Age of Sigmar rows are drawn only for their own system family. The
        // other family's flows are still collected but not shown.
        if (vm.isWarhammer40k()) maps.forEach { Line(it.name, "Deploy" to { vm.selectW40kDeploymentMap(it) }) }
        if (vm.isWarhammer40k()) primaries.forEach { Line("${it.name} — ${it.description}", "Primary" to { vm.selectW40kPrimaryMission(it) }) }
        // Description and victory conditions are joined with blanks dropped. For example,
        // description "Hold" with null victory conditions gives "Name — Hold" with no trailing
        // space.
        if (vm.isAgeOfSigmar()) battleplans.forEach { Line("${it.name} — " + listOf(it.description, it.victoryConditions.orEmpty()).filter(String::isNotBlank).joinToString(" "), "Battleplan" to { vm.selectAosBattleplan(it) }) }
        // A tick is added for tactics already in chosenTactics; "Toggle" adds or removes the
        // tactic in the view model.
        if (vm.isAgeOfSigmar()) tactics.forEach { Line("${it.category}: ${it.name}" + if (it in chosenTactics) " ✓" else "", "Toggle" to { vm.toggleAosBattleTactic(it) }) }
    }
}

/** A name from the lists of a game system's genre, by category and gender. */
@Composable
fun NameGeneratorJob(names: NameGeneratorHelper) {
    // The screen starts on 10th-edition 40K. An empty name makes the header show the system's
    // display name instead.
    var system by remember { mutableStateOf(GameSystem.warhammer40k10thEdition) }
    var name by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text(name.ifEmpty { system.displayName })
        NameGeneratorHelper.NameCategory.forGameSystem(system).forEach { category ->
            val genders = if (category.isGendered()) NameGeneratorHelper.Gender.entries else listOf(NameGeneratorHelper.Gender.male)
            Line(category.displayName(), *genders.map { g -> (if (category.isGendered()) g.name else "Name") to { name = names.generate(category, g, system) } }.toTypedArray())
        }
        // Only systems with at least one name category are offered. Choosing one clears the name,
        // so the header shows the newly chosen system.
        GameSystem.entries.filter { NameGeneratorHelper.NameCategory.forGameSystem(it).isNotEmpty() }.forEach {
            Text(it.displayName, Modifier.clickable { system = it; name = "" }.padding(vertical = 4.dp))
        }
    }
}

/** The mission pack's primary missions, each opening its rules dialog, and the deployment maps. */
@Composable
fun W40k11eMissionsJob(vm: W40k11eMissionsViewModel) {
    val missions by vm.missions.collectAsState()
    val error by vm.errorMessage.collectAsState()
    // Holds the mission whose rules dialog is open; null means no dialog.
    var open by remember { mutableStateOf<PrimaryMissionData?>(null) }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        error?.let { Text(it) }
        vm.missionPackName.collectAsState().value?.let { Text(it) }
        // While missions is null nothing is listed; once loaded, the adapter turns them into
        // PrimaryMissionData that a click can open.
        missions?.let(W40k11eMissionAdapter::toPrimaryMissions)?.forEach { mission ->
            Text(mission.name, Modifier.clickable { open = mission }.padding(vertical = 4.dp))
        }
        // The deployment patterns come from the static W40k11eMatrix, not the view model, so they
        // show even before loading or after an error.
        W40k11eMatrix.deploymentPatterns.forEach { pattern ->
            Text(pattern.name, Modifier.padding(top = 12.dp))
            W40k11eDeploymentMapView(pattern, Modifier.width(480.dp))
        }
    }
    // The dialog is composed after the column, not inside it. Dismissing it sets open back to
    // null, which removes it on the next recomposition.
    open?.let { W40k11eMissionInfoDialog(it) { open = null } }
}
