/*
 * Provides the game-system data jobs: installing from the catalog, browsing the repository index,
 * managing installed systems with their alerts, and reading an installed system's catalogues. The
 * install, index and installed-systems jobs share one file-operations object. Each job builds its
 * own view model in remember and shows it with Line, the row helper the other job files also use.
 * The reading job rebuilds its repository helper whenever the change tracker's generation moves,
 * so it follows installs and deletions.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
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
import com.selvivia.forcescore.alerts.repository.AlertRepositoryImpl
import com.selvivia.forcescore.alerts.viewmodels.RepositoryAlertsViewModel
import com.selvivia.forcescore.reporting.DesktopReportingIdentity
import com.selvivia.forcescore.repository.JvmPlatformFileOperations
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.repository.RepositoryChangeTracker
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.DownloadOption
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel
import com.selvivia.forcescore.viewmodels.RepositoryViewModel
import kotlinx.coroutines.launch

/*
 * The game-system data jobs. The project has no screen for these view models, so
 * each job shows the view model's state as plain rows with a button per call.
 */

/** The game-system data jobs: browse, install, version history, installed list and updates, reading a game system. */
fun gameSystemJobs(app: DesktopApp): List<DesktopJob> {
    // Created once each time the sections are built and shared by the three jobs that install or
    // manage repositories; the reading job uses its own helper.
    val fileOperations = JvmPlatformFileOperations()
    return listOf(
        DesktopJob("Install a game system") { InstallGameSystems(fileOperations) },
        DesktopJob("Repository index") { RepositoryIndex(fileOperations) },
        DesktopJob("Installed game systems") { InstalledGameSystems(fileOperations) },
        DesktopJob("Read an installed game system") { ReadGameSystems() },
    )
}

/** A row of text and a button per action; the plain host of the jobs that have no screen of their own. */
@Composable
internal fun Line(text: String, vararg buttons: Pair<String, () -> Unit>) {
    Row(Modifier.padding(4.dp)) {
        // The text's weight of 1 takes all the width the buttons leave, which keeps the buttons at
        // the row's end in the order given. With no buttons, the row is text only.
        Text(text, Modifier.weight(1f).padding(end = 8.dp))
        buttons.forEach { (label, onClick) -> Button(onClick, Modifier.padding(end = 4.dp)) { Text(label) } }
    }
}

/** The catalog, an install (latest release, branch or a picked version) and the version history. */
@Composable
private fun InstallGameSystems(fileOperations: JvmPlatformFileOperations) {
    // Remembered for the job's lifetime with a new HTTP client, so leaving and reopening the job
    // creates a new view model and a new client.
    val vm = remember { AddGameSystemViewModel(fileOperations, null, createHttpClient()) }
    val downloading by vm.downloadingSystem.collectAsState()
    val progress by vm.downloadProgress.collectAsState()
    val error by vm.errorMessage.collectAsState()
    val history by vm.versionHistory.collectAsState()
    val historyFor by vm.versionHistorySystemId.collectAsState()
    val complete by vm.downloadComplete.collectAsState()
    val scope = rememberCoroutineScope()
    LazyColumn {
        // An active download wins over the others, with progress shown as a truncated percent
        // (0.437 shows as 43%). Otherwise the error shows, then "Installed" once complete, else
        // nothing.
        item { Text(downloading?.let { "Installing $it: ${(progress * 100).toInt()}%" } ?: error ?: if (complete) "Installed" else "") }
        items(vm.getAvailableGameSystems()) { system ->
            Column {
                Line(
                    "${system.displayName} — ${system.description}",
                    "Latest release" to { vm.downloadGameSystem(system, DownloadOption.LATEST_RELEASE) },
                    "Branch" to { vm.downloadGameSystem(system, DownloadOption.MASTER_BRANCH) },
                    "Versions" to {
                        scope.launch {
                            // Looks for an installed repository with the same source URL and
                            // passes its first version name and its commit sha. If the system is
                            // not installed, both are null.
                            val entry = fileOperations.getLocalRepositories().find { it.githubUrl == system.githubUrl }
                            vm.loadVersionHistory(system, entry?.versions?.firstOrNull()?.name, entry?.commitSha)
                        }
                    },
                )
                // The history shows only under the system whose id matches the view model's
                // history system id, so one version list is open at a time.
                if (historyFor == system.id) history?.forEach { option ->
                    Line("   ${option.label} ${option.detail}", "Install" to { vm.downloadVersion(system, option) })
                }
            }
        }
    }
}

/** Browsing and installing through the BattleScribe-style repository index. */
@Composable
private fun RepositoryIndex(fileOperations: JvmPlatformFileOperations) {
    // Initialized and asked for the repository list once, on first composition; the list then
    // arrives through filteredRepositories.
    val vm = remember { RepositoryManagerViewModel(fileOperations, null).also { it.initialize(); it.fetchAvailableRepositories() } }
    val repositories by vm.filteredRepositories.collectAsState()
    val status by vm.downloadStatus.collectAsState()
    val error by vm.errorMessage.collectAsState()
    var search by remember { mutableStateOf("") }
    LazyColumn {
        // Each keystroke updates the field and filters the list straight away.
        item { TextField(search, { search = it; vm.filterRepositories(it) }, label = { Text("Search") }) }
        item { Text(error ?: "Download: $status") }
        items(repositories) { info ->
            Line("${info.name} ${info.version} — ${info.description}", "Install" to { vm.downloadRepository(info) })
        }
    }
}

/** The installed game systems: list and delete, check for updates, update, and each one's alert and its subscription. */
@Composable
private fun InstalledGameSystems(fileOperations: JvmPlatformFileOperations) {
    // A separate view model from the index job's one. It is only initialized here, because this
    // job lists the local repositories and never fetches the remote index.
    val vm = remember { RepositoryManagerViewModel(fileOperations, null).also { it.initialize() } }
    val repositories by vm.localRepositories.collectAsState()
    val updates by vm.repositoryUpdates.collectAsState()
    val checkStatus by vm.updateCheckStatus.collectAsState()
    val status by vm.downloadStatus.collectAsState()
    val error by vm.errorMessage.collectAsState()
    // The build leaves repository alerts off (BuildConfiguration); this job is where they are shown.
    val alerts = remember { RepositoryAlertsViewModel(AlertRepositoryImpl(), true).also { it.initialize(DesktopReportingIdentity().deviceId()); it.load() } }
    // Moves each time the alerts load, and serves below as a key so each row works out its alert
    // state again.
    val alertsLoaded by alerts.loadedGeneration.collectAsState()
    val subscriptions by alerts.subscriptions.collectAsState()
    var alertNote by remember { mutableStateOf("") }
    LazyColumn {
        // The alert note is added to the status line, so a failed subscribe or unsubscribe shows
        // here until the next success clears it.
        item { Line(error ?: "Updates: $checkStatus, download: $status $alertNote", "Check for updates" to { vm.checkForUpdates() }) }
        items(repositories) { repository ->
            val update = updates[repository.id]
            // Worked out again only when the alerts reload, the subscriptions change or the
            // repository changes, and not on every recomposition.
            val alert = remember(alertsLoaded, subscriptions, repository) { alerts.resolveState(repository.githubUrl, repository.name) }
            // Reports the outcome of a subscribe or unsubscribe: a success clears the note and a
            // failure sets it.
            val done = { ok: Boolean -> alertNote = if (ok) "" else "alerts: not changed (is the device registered?)" }
            // With no alert there is no button. An alert with a subscription id gets
            // "Unsubscribe", and one without gets "Subscribe".
            val alertButton = alert.alertIdOrNull?.let { id ->
                alert.subscriptionIdOrNull?.let { sub -> "Unsubscribe" to { alerts.unsubscribe(id, sub, done) } } ?: ("Subscribe" to { alerts.subscribe(id, done) })
            }
            // The buttons are Update and Delete, then the alert button when there is one, spread
            // in from a list that has one item or none.
            Line(
                "${repository.name} ${repository.versions.joinToString { it.name }}" +
                    (update?.let { " → ${it.availableVersion}" } ?: "") +
                    (if (alert.hasAlert) (if (alert.isSubscribed) ", alerts on" else ", alerts off") else ""),
                "Update" to { vm.updateRepository(repository) },
                "Delete" to { vm.deleteRepository(repository) },
                *listOfNotNull(alertButton).toTypedArray(),
            )
        }
    }
}

/** An installed game system, its catalogues and a catalogue's units. */
@Composable
private fun ReadGameSystems() {
    val changes by RepositoryChangeTracker.generation.collectAsState()
    // Rebuilt and refreshed each time the tracker's generation changes, so the repository list
    // below follows installs and deletions.
    val helper = remember(changes) { JvmRepositoryHelper().apply { refresh() } }
    LazyColumn {
        items(helper.repositories) { repository ->
            val vm = remember(repository) { RepositoryViewModel(helper, repository.name) }
            val gameSystem by vm.gameSystemValue.collectAsState()
            val catalogues by vm.catalogues.collectAsState()
            val units by vm.catalogueDownloadUnits.collectAsState()
            val error by vm.errorMessage.collectAsState()
            Column {
                Line("${repository.name}: ${gameSystem?.name ?: ""}")
                error?.let { Line("   $it") }
                // Each catalogue's "Units" loads into the same units flow, so the list below shows
                // the catalogue whose units were loaded last.
                catalogues.forEach { Line("   $it", "Units" to { vm.loadCatalogueUnitsForDownload(it) }) }
                // Nothing is listed until a catalogue's units have been loaded.
                units?.forEach { Line("      ${it.unitName}") }
            }
        }
    }
}
