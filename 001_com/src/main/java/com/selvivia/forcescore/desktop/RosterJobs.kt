/*
 * Reads, starts, edits, saves and syncs rosters on the desktop, and sends army and data-issue
 * reports. A file is parsed by openRosterFile into a ForceInterface that the open screen's pages
 * share. A new roster passes from the installed-system picker to the force makeup and then to the
 * roster editor; each step is held in remembered state, and the furthest step reached is the one
 * drawn. Saves go through saveRosterFile into the home rosters directory and the recent-roster
 * record. Synced rosters go through a SharedSyncedRosterRepository that reads its token from the
 * synced screen's state on each call.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.compose.components.ForcesAICard
import com.selvivia.forcescore.compose.components.SharedFileInfoContent
import com.selvivia.forcescore.compose.components.SharedValidationIssueRow
import com.selvivia.forcescore.compose.forcelist.SharedAddForceCatalogueListItem
import com.selvivia.forcescore.compose.forcelist.SharedAddToArmyPage
import com.selvivia.forcescore.compose.forcelist.SharedArmySummaryRow
import com.selvivia.forcescore.compose.forcelist.armyStructureSummary
import com.selvivia.forcescore.helpers.CostCalculator
import com.selvivia.forcescore.helpers.RosterFileOperations
import com.selvivia.forcescore.meta.repository.MetaRepositoryImpl
import com.selvivia.forcescore.reporting.ArmyReportingService
import com.selvivia.forcescore.reporting.BSDataIssueLink
import com.selvivia.forcescore.reporting.DataIssueCategory
import com.selvivia.forcescore.reporting.DataIssueLaunch
import com.selvivia.forcescore.reporting.DataIssueReport
import com.selvivia.forcescore.reporting.DataIssueReportingService
import com.selvivia.forcescore.reporting.DataIssueSubmitted
import com.selvivia.forcescore.reporting.DataIssueSummaryDTO
import com.selvivia.forcescore.reporting.DesktopReportingIdentity
import com.selvivia.forcescore.repository.RepositoryUpdateNoticePhase
import com.selvivia.forcescore.rosters.DesktopLocalCopyPolicy
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SharedSyncedRosterRow
import com.selvivia.forcescore.rosters.SyncedAccountBenefitsDTO
import com.selvivia.forcescore.rosters.SyncedRoster
import com.selvivia.forcescore.settings.ReportingConsent
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.AddForceBottomSheetViewModel
import com.selvivia.forcescore.viewmodels.ComposeForceMakeupViewModel
import com.selvivia.forcescore.viewmodels.ComposeRosterEditState
import com.selvivia.forcescore.viewmodels.ComposeRosterEditViewModel
import com.selvivia.forcescore.viewmodels.EditSelectionViewModel
import com.selvivia.forcescore.viewmodels.FileInfoViewModel
import com.selvivia.forcescore.viewmodels.InstalledGameSystem
import com.selvivia.forcescore.viewmodels.InstalledRosterEditViewModel
import com.selvivia.forcescore.viewmodels.InstalledRosterViewModel
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.RosterParser
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.services.JvmForcesWebAIService
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.launch

/** The roster jobs, and the army report, of the "Rosters" section. */
fun rosterJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Open a roster file") { OpenRosterScreen(app) },
    DesktopJob("Start and edit a roster") { StartRosterScreen(app) },
    DesktopJob("Synced rosters") { SyncedRostersScreen(app) },
)

/** Where saved rosters go. */
fun rostersDirectory(): File = File(System.getProperty("user.home"), ".forces/rosters")

/** A roster file (.ros, .rosz or .json) read into its force model. */
fun openRosterFile(file: File): ForceInterface {
    // Zipped rosters (.rosz or .zip) are read from the first entry that is not a directory and
    // whose name ends in ".ros". Any other extension is read as plain text. If a zip has no such
    // entry, first throws NoSuchElementException.
    val text = when (file.extension.lowercase()) {
        "rosz", "zip" -> ZipFile(file).use { zip ->
            val entry = zip.entries().asSequence().first { !it.isDirectory && it.name.endsWith(".ros") }
            // The use block closes the archive once the whole entry has been read into a string.
            zip.getInputStream(entry).bufferedReader().readText()
        }
        else -> file.readText()
    }
    // Only a .json extension, in any letter case, is parsed as JSON; .ros and .rosz text is parsed
    // as XML-style roster text.
    return RosterParser.parseForceOrGeneric(text, isJson = file.extension.equals("json", ignoreCase = true))
}

/** The file info of an opened roster file. */
fun fileInfoViewModel(app: DesktopApp, force: ForceInterface, file: File): FileInfoViewModel =
    FileInfoViewModel(force, app.knowledge.getKeywordDetectedSnippets(), file.name, "${file.length()} bytes", file.parent, MetaRepositoryImpl(), app.proSubscription.subscribedFlow.value)

/** The edit view model of a roster made in the force makeup, or opened from a file. */
fun rosterEditViewModel(roster: RosterVO): ComposeRosterEditViewModel =
    InstalledRosterEditViewModel(roster.name, roster.gameSystemName, roster.gameSystemId, roster.forces.orEmpty(), roster)

/** Writes [roster] as a .ros file in [directory] and records it in recent rosters. */
suspend fun saveRosterFile(app: DesktopApp, roster: RosterVO, directory: File = rostersDirectory()): File {
    // The roster is prepared before it is encoded, so the written file holds the prepared state.
    RosterFileOperations.prepareRosterForSaving(roster)
    // The directory is created first, so the existence checks in the next step run against the
    // real directory.
    directory.mkdirs()
    // generateUniqueFilename is given an existence check against the directory, so the name it
    // returns does not match a file already there.
    val file = File(directory, RosterFileOperations.generateUniqueFilename(roster.name) { File(directory, it).exists() })
    file.writeText(RosterParser.encodeRoster(roster))
    // The roster is recorded only after the write returns. If writeText throws, no recent entry
    // points at a missing file.
    app.rosterMetaRepository.recordRoster(roster, file.absolutePath)
    return file
}

/** Sends the data issue that [launch] describes, with the reporter's [category] and [details]. */
suspend fun reportDataIssue(launch: DataIssueLaunch, category: DataIssueCategory, details: String): Result<DataIssueSubmitted> =
    DataIssueReportingService().submit(DataIssueReport(category, details, launch.context), DesktopReportingIdentity(), PLATFORM)

/** Reports [force]'s army, which the service sends only with the user's consent to share anonymous data; that consent. */
fun reportArmy(force: ForceInterface): Boolean {
    // The report call is made in every case. The return value only reads the consent afterwards,
    // and OpenRosterScreen turns it into its status text.
    ArmyReportingService().reportArmy(force, DesktopReportingIdentity())
    return ReportingConsent.isGranted()
}

/**
 * The platform name is shared by reportDataIssue and by the issue link built in DataIssueForm.
 */
private const val PLATFORM = "desktop"

/**
 * The synced rosters of the account that [token] names. Sign-in is not rebuilt: the account
 * name typed at sign-in is the bearer token.
 */
fun syncedRosterRepository(app: DesktopApp, token: () -> String?): SharedSyncedRosterRepository = SharedSyncedRosterRepository(
    app.settings, app.rosterMetaRepository, token,
    { File(rostersDirectory(), SharedSyncedRosterRepository.SYNCED_DIRECTORY_NAME) }, JvmForcesWebAIService.LOCAL_BASE_URL,
)

/** Pushes [file] when it is a synced roster's copy, else saves it to the account as a new synced roster. */
suspend fun saveToAccount(repository: SharedSyncedRosterRepository, file: File): String {
    // A file already linked to a synced roster is pushed to its existing account copy instead of
    // being saved again as a new roster.
    if (repository.syncedRosterForFile(file) != null) {
        repository.pushToSyncedAccountIfNeeded(file)
        return "Pushed ${file.name}"
    }
    // A file without a synced link is parsed, re-encoded as JSON and elevated under
    // DesktopLocalCopyPolicy. The message names the local file that comes back.
    val roster = openRosterFile(file).roster
    val json = RosterParser.encodeRoster(roster, asJson = true)
    return "Saved as ${repository.elevateLocalRoster(file, roster.name, roster.gameSystemName, json, DesktopLocalCopyPolicy()).localFile}"
}

/**
 * Signs in by account name, then lists the account's synced rosters and storage benefits, and runs
 * each row action through run so the list is reloaded after it.
 */
@Composable
private fun SyncedRostersScreen(app: DesktopApp) {
    var account by remember { mutableStateOf("") }
    // The token stays null until sign-in, and a null token is what shows the sign-in form.
    var token by remember { mutableStateOf<String?>(null) }
    // The repository is built once. Its token lambda reads the current token on every call, so
    // signing in reaches it without rebuilding.
    val repository = remember { syncedRosterRepository(app) { token } }
    var rosters by remember { mutableStateOf(emptyList<SyncedRoster>()) }
    var benefits by remember { mutableStateOf<SyncedAccountBenefitsDTO?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Holds the summary id of the roster being downloaded, so only that row shows as downloading.
    // It is cleared when any action finishes.
    var downloading by remember { mutableStateOf<String?>(null) }
    var path by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Every action ends with a fresh list and benefits. The action's result, or its exception
    // message, becomes the status, and a failed reload replaces that status with the reload's
    // error. Sign-in runs run { null }, which clears the status and only reloads.
    fun run(action: suspend () -> String?) = scope.launch {
        message = try { action() } catch (e: Exception) { e.message }
        downloading = null
        runCatching { rosters = repository.list(); benefits = repository.fetchBenefits() }.onFailure { message = it.message }
    }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        if (token == null) {
            Text(AppCopy.desktopSyncedSignedOutMessage)
            TextField(account, { account = it }, label = { Text("Account") })
            // The token is the trimmed account text, and the button is disabled while that text is
            // blank.
            Button(onClick = { token = account.trim(); run { null } }, enabled = account.isNotBlank()) { Text(AppCopy.desktopSyncedSignInButton) }
            // Returning from the column here means a signed-out user sees only the sign-in form.
            return@Column
        }
        benefits?.let { Text("${it.planName}: ${it.rosterStorageUsed} of ${it.rosterStorageLimit} rosters") }
        Row {
            TextField(path, { path = it }, label = { Text("Roster file") })
            Button(onClick = { run { saveToAccount(repository, File(path)) } }) { Text("Save to account") }
        }
        message?.let { Text(it) }
        rosters.forEach { roster ->
            val id = roster.summary.id
            SharedSyncedRosterRow(
                roster = roster,
                isDownloading = downloading == id,
                onClick = { downloading = id; run { "Downloaded to ${repository.download(roster.summary)}" } },
                onPublishSelected = { run { repository.publicUrl(repository.publish(id)) } },
                onCopyLinkSelected = { run { roster.summary.shareToken?.let(repository::publicUrl) } },
                onUnpublishSelected = { run { repository.unpublish(id); null } },
                onDeleteSelected = { run { repository.deleteRoster(id); null } },
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OpenRosterScreen(app: DesktopApp) {
    var path by remember { mutableStateOf("") }
    // Pairs the opened file with its parsed force; every page except Recent and Import reads from
    // it.
    var opened by remember { mutableStateOf<Pair<File, ForceInterface>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var page by remember { mutableStateOf("Recent") }
    val scope = rememberCoroutineScope()
    // Each open clears the error first. A failed open sets opened to null, which also drops any
    // roster opened before, and stores the exception message.
    fun open(file: File) = scope.launch {
        error = null
        opened = try { file to openAndRecordRoster(app, file) } catch (e: Exception) { error = e.message; null }
        // Only a successful open moves to the Roster page; a failure leaves the current page
        // selected.
        if (opened != null) page = "Roster"
    }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        FlowRow {
            TextField(path, { path = it }, label = { Text("Roster file (.ros, .rosz, .json)") })
            Button(onClick = { open(File(path)) }) { Text("Open") }
            (listOf("Recent", "Import") + if (opened != null) listOf("Roster", "Exports", "File info") else emptyList()).forEach {
                Button(onClick = { page = it }, Modifier.padding(start = 4.dp)) { Text(it) }
            }
            opened?.let { (_, force) ->
                Button(onClick = { error = if (reportArmy(force)) "Army reported" else "Not reported: sharing anonymous data is off" }) { Text("Report army") }
            }
        }
        error?.let { Text(it) }
        // Recent and Import need no roster, so they end the column before the destructuring below.
        // Picking a recent roster fills the path and opens it.
        when (page) {
            "Recent" -> { RecentRosters(app) { path = it; open(File(it)) }; return@Column }
            "Import" -> { ImportRoster(app); return@Column }
        }
        // If page names a roster page but opened is null, for example after a later open failed,
        // nothing is drawn below the status.
        val (file, force) = opened ?: return@Column
        when (page) {
            "File info" -> Column(Modifier.verticalScroll(rememberScrollState())) { FileInfo(app, force, file) }
            "Exports" -> RosterExports(force)
            else -> OpenedRoster(app, file, force) { opened = file to it }
        }
    }
}

@Composable
private fun FileInfo(app: DesktopApp, force: ForceInterface, file: File) {
    // The file info view model is rebuilt only when the force changes.
    val info = remember(force) { fileInfoViewModel(app, force, file) }
    val summary by info.forceSummary.collectAsState()
    // These values are read once through .value, while forceSummary is collected. Only the summary
    // therefore redraws when the view model updates it later.
    SharedFileInfoContent(
        fileName = info.fileName.value.orEmpty(),
        fileSize = info.fileSize.value,
        fileDirectory = info.fileDirectory.value.orEmpty(),
        battlescribeVersion = info.battlescribeVersion.value,
        generatedBy = info.generatedBy.value,
        gameSystemName = info.gameSystemName.value,
        gameSystemRevision = info.gameSystemRevision.value,
        subdivisionCount = info.subdivisionCount.value,
        primaryCost = "${info.primaryCost.value} ${info.primaryCostName.value}",
        unitCount = info.unitCount.value,
        forceSummary = summary,
        rosterNotes = info.notes.value,
    )
    FileInsights(app, info)
}

@Composable
private fun StartRosterScreen(app: DesktopApp) {
    // The picker lives as long as this screen stays composed, and its uiState drives everything
    // below.
    val picker = remember { InstalledRosterViewModel() }
    val state by picker.uiState.collectAsState()
    var system by remember { mutableStateOf<InstalledGameSystem?>(null) }
    var makeup by remember { mutableStateOf<ComposeForceMakeupViewModel?>(null) }
    var edit by remember { mutableStateOf<ComposeRosterEditViewModel?>(null) }
    // The effect runs each time the navigation flag changes. When the flag is true it takes the
    // picked system, builds the force makeup for the roster name, and reports the navigation back
    // to the picker.
    LaunchedEffect(state.shouldNavigateToForceMakeup) {
        if (state.shouldNavigateToForceMakeup) {
            system = picker.selectedInstalledGameSystem()
            makeup = system?.forceMakeupViewModel(state.rosterName)
            picker.onNavigatedToForceMakeup()
        }
    }
    // The editor is checked before the makeup, and both before the picker, so once a roster is
    // being edited the earlier steps are no longer drawn.
    edit?.let { EditRoster(app, it, system?.repository); return }
    // Proceeding from the makeup turns the roster it hands over into an edit view model.
    makeup?.let { vm -> ForceMakeup(vm) { roster -> edit = rosterEditViewModel(roster) }; return }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        TextField(state.rosterName, picker::updateRosterName, label = { Text("Roster name") })
        state.availableRepositories.forEach { repository ->
            val mark = if (repository == state.selectedRepository) "● " else "○ "
            // the display name leaves out the edition, so the repository's name tells two editions of one game apart
            Text("$mark${repository.displayName} (${repository.name})", Modifier.clickable { picker.selectRepository(repository) }.padding(4.dp))
        }
        state.updateNotice?.let { n ->
            when (n.phase) {
                RepositoryUpdateNoticePhase.UPDATE_AVAILABLE -> Line("${n.title}. ${n.message} ${n.error.orEmpty()}", "Update" to picker::startRepositoryUpdate, "Dismiss" to picker::dismissUpdateNotice)
                // The progress is multiplied by 100 and truncated, so 0.427 shows as 42%.
                RepositoryUpdateNoticePhase.UPDATING -> Line("${n.updatingLabel} ${(n.progress * 100).toInt()}%")
                RepositoryUpdateNoticePhase.UPDATED -> Line("Updated", "Dismiss" to picker::dismissUpdateNotice)
            }
        }
        // Creating needs a valid name and a chosen repository, and is blocked while a creation is
        // already running.
        Button(onClick = picker::createRoster, enabled = state.isNameValid && state.selectedRepository != null && !state.isCreating) { Text("Create roster") }
        // Clicking the error message dismisses it in the picker.
        if (state.showError) Text(state.errorMessage, Modifier.clickable { picker.dismissError() })
    }
}

@Composable
private fun ForceMakeup(vm: ComposeForceMakeupViewModel, onProceed: (RosterVO) -> Unit) {
    val state by vm.uiState.collectAsState()
    // The catalogue picker's view model lives as long as the makeup screen stays composed.
    val sheet = remember { AddForceBottomSheetViewModel() }
    val sheetState by sheet.uiState.collectAsState()
    // The picker is initialised again whenever the available catalogue names change, with the game
    // system derived from the makeup's game system name.
    LaunchedEffect(state.availableCatalogueNames) { sheet.initialize(state.availableCatalogueNames, gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(vm.gameSystemName)) }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        // Clicking a force removes it from the makeup.
        state.forces.forEach { Text("${it.name} (${it.catalogueName})", Modifier.clickable { vm.removeForce(it.id) }) }
        state.forceWarnings.forEach { Text(it.message) }
        state.costLimits.forEach { limit ->
            TextField(limit.max.toString(), { v -> v.toIntOrNull()?.let { vm.updateCostLimit(limit.id, it) } }, label = { Text("${limit.name}: ${limit.value} of") })
        }
        // When getCurrentRoster returns null the button does nothing, even if it is enabled.
        Button(onClick = { vm.getCurrentRoster()?.let(onProceed) }, enabled = state.canProceed) { Text("Edit roster") }
        val catalogue = sheetState.selectedCatalogue
        if (catalogue == null) {
            // Because it is remembered inside this branch, the expanded groups are forgotten when
            // a catalogue is chosen and start empty on going back.
            val expandedGroups = remember { mutableStateMapOf<String, Boolean>() }
            LazyColumn {
                // Items are addressed by index; the shared list item receives the whole display
                // list and picks its own row.
                items(sheetState.displayItems.size) { index ->
                    SharedAddForceCatalogueListItem(
                        items = sheetState.displayItems,
                        expandedGroups = expandedGroups,
                        catalogueItem = { _, name, onClick -> Text(name, Modifier.clickable(onClick = onClick).padding(4.dp)) },
                        onCatalogueSelected = sheet::selectCatalogue,
                        groupHeader = { name, count, _, toggle -> Text("$name ($count)", Modifier.clickable(onClick = toggle)) },
                        subGroupHeader = { name, count, _, toggle -> Text("$name ($count)", Modifier.clickable(onClick = toggle)) },
                        index = index,
                    )
                }
            }
        } else {
            Text("← $catalogue", Modifier.clickable { sheet.goBackToCatalogues() })
            // Clicking an entry adds a force of that entry under the chosen catalogue.
            vm.getForceEntriesForCatalogue(catalogue).forEach { entry ->
                Text(entry.name, Modifier.clickable { vm.addForce(entry.id, catalogue) }.padding(4.dp))
            }
        }
    }
}

@Composable
private fun EditRoster(app: DesktopApp, vm: ComposeRosterEditViewModel, repository: Repository?) {
    val state by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    var saved by remember { mutableStateOf<String?>(null) }
    var report by remember { mutableStateOf<DataIssueLaunch?>(null) }
    var addTo by remember { mutableStateOf<ForceVO?>(null) }
    var editing by remember { mutableStateOf<Pair<String, EditSelectionViewModel>?>(null) }
    // Overlays are checked in this order: the report form, then the selection editor, then the
    // add-to-army page. Each one returns before the roster list is drawn.
    report?.let { launch -> DataIssueForm(launch) { report = null }; return }
    // When the editor is done, the selection from its state is written back to the roster under
    // the stored force id, and the editor closes.
    editing?.let { (forceId, unit) -> EditSelectionScreen(unit) { vm.onSelectionUpdated(forceId, unit.state.value.selection); editing = null }; return }
    addTo?.let { force ->
        // the page is handed the same force object after an add, so it is drawn anew as the forces change and shows the added one at once
        key(state.selectionsPerForce.keys) {
            SharedAddToArmyPage(
                force = force,
                gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(vm.gameSystemName),
                availableChildForces = vm.getAvailableChildForces(force),
                groups = vm.getChildForcesGroupedByCatalogue(force),
                onAddChildForce = { vm.addChildForce(force.id, it) },
                onBack = { addTo = null },
                childForceUnits = { vm.getChildForceUnitNames(force, it) },
            )
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
        item {
            Text("Total: ${state.totalCost}" + (state.costLimit?.let { " / $it" } ?: ""))
            // saveRoster hands back the roster, which may be null. The file write runs in a
            // coroutine, so the saved path appears once that finishes.
            Button(onClick = {
                vm.saveRoster { roster -> roster?.let { scope.launch { saved = saveRosterFile(app, it).absolutePath } } }
            }, enabled = !state.isSaving) { Text("Save") }
            (saved ?: state.error)?.let { Text(it) }
            (state.validationResult?.allIssues.orEmpty() + state.rosterValidationResult?.allIssues.orEmpty()).distinctBy { it.message }.forEach { SharedValidationIssueRow(it) }
        }
        items(state.forces) { force ->
            EditForce(vm, state, force, state.forces, { addTo = it }, { f, unit -> editing = f.id to EditSelectionViewModel(unit, vm.getOrLoadResourcesForForce(f)!!, vm.roster) }) { forceId, selectionId -> report = vm.dataIssueLaunchForSelection(forceId, selectionId, repository) }
        }
    }
}

/** [force]'s units, the units it may take and its army structure, then its child forces the same way. */
@Composable
private fun EditForce(vm: ComposeRosterEditViewModel, state: ComposeRosterEditState, force: ForceVO, topForces: List<ForceVO>, onAddToArmy: (ForceVO) -> Unit, onEdit: (ForceVO, SelectionVO) -> Unit, onReport: (String, String) -> Unit) {
    Column(Modifier.padding(start = 8.dp)) {
        Row {
            Text(force.name)
            // Only child forces can be removed here: the button is shown only when this force's id
            // is not among the top-level forces.
            if (topForces.none { it.id == force.id }) Text("Remove", Modifier.clickable { vm.removeChildForce(force.id) }.padding(start = 8.dp))
        }
        state.forceValidationResults[force.id]?.allIssues.orEmpty().forEach { SharedValidationIssueRow(it) }
        state.selectionsPerForce[force.id].orEmpty().forEach { selection ->
            Row {
                // A selection's cost is found by wrapping it alone in a ForceVO and costing that
                // force.
                Text("${selection.customName ?: selection.name} ${CostCalculator.calculateForceCosts(ForceVO(selections = arrayListOf(selection))).toDisplayString()}", Modifier.clickable { onEdit(force, selection) }.padding(4.dp))
                Text("Duplicate", Modifier.clickable { vm.duplicateSelection(force.id, selection) }.padding(4.dp))
                Text("Remove", Modifier.clickable { vm.removeSelection(force.id, selection) }.padding(4.dp))
                Text("Report", Modifier.clickable { onReport(force.id, selection.id) }.padding(4.dp))
                // Transfer targets are every force at any depth except this one.
                allForces(topForces).filter { it.id != force.id }.forEach { other ->
                    Text("→ ${other.name}", Modifier.clickable { vm.transferSelections(force.id, other.id, setOf(selection.id)) }.padding(4.dp))
                }
            }
        }
        val units = vm.getAvailableUnits(force)
        // Suggestions are asked for once the force has the units they need, and again as those change
        LaunchedEffect(state.selectionsPerForce[force.id]) {
            // Suggestions are fetched only when no more units are needed and the suggestions
            // belong to no force or already to this one. Another force's selection change
            // therefore does not take over suggestions shown for this force.
            if (vm.unitsNeededForSuggestions(force) == 0 && state.suggestionsForForce in listOf(null, force.id)) vm.fetchSynergySuggestionsForForce(force)
        }
        ForcesAICard(
            suggestions = state.synergySuggestions,
            availableUnits = units,
            isLoading = state.isSynergiesLoading,
            isMinimized = state.suggestionsForForce != force.id,
            onToggleMinimized = { vm.fetchSynergySuggestionsForForce(force) },
            onUnitSelected = { vm.addUnit(force.id, it) },
            isError = state.isSynergiesError,
            onRetry = { vm.fetchSynergySuggestionsForForce(force, forceRefresh = true) },
            unitsBelowMinimum = vm.unitsNeededForSuggestions(force),
            isStale = vm.isSynergyStale(force),
        )
        units.forEach { unit -> Text("+ ${unit.selectionEntry.name}", Modifier.clickable { vm.addUnit(force.id, unit) }.padding(4.dp)) }
        vm.getChildForcesLabel(force)?.let { label ->
            SharedArmySummaryRow(label, armyStructureSummary(force, vm.getChildForcesGroupedByCatalogue(force), vm.getAvailableChildForces(force)), { onAddToArmy(force) })
        }
        // Child forces are drawn by the same function, still measured against the top-level list.
        force.forces.orEmpty().forEach { EditForce(vm, state, it, topForces, onAddToArmy, onEdit, onReport) }
    }
}

/**
 * Flattens the force tree depth-first, each parent before its children. For example, A holding B,
 * which holds C, gives A, B, C.
 */
private fun allForces(forces: List<ForceVO>): List<ForceVO> = forces.flatMap { listOf(it) + allForces(it.forces.orEmpty()) }

/** The report of a data issue, sent to the app's server, and the issue link of the data's GitHub repository. */
@Composable
private fun DataIssueForm(launch: DataIssueLaunch, onClose: () -> Unit) {
    // The category starts at the launch's default, or OTHER when it has none.
    var category by remember { mutableStateOf(launch.defaultCategory ?: DataIssueCategory.OTHER) }
    var details by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    var own by remember { mutableStateOf(emptyList<DataIssueSummaryDTO>()) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Text("Report a data issue: ${launch.subject}")
        DataIssueCategory.entries.forEach { c ->
            Text((if (c == category) "● " else "○ ") + c.displayName, Modifier.clickable { category = c }.padding(4.dp))
        }
        TextField(details, { details = it }, label = { Text("What's wrong") })
        Row {
            // On success the status shows the report id; on failure it shows the exception
            // message.
            Button(onClick = { scope.launch { result = reportDataIssue(launch, category, details).fold({ "Reported (${it.id})" }, { it.message }) } }) { Text("Send") }
            // Lists the reports sent under this desktop identity.
            Button(onClick = { scope.launch { own = DataIssueReportingService().listOwn(DesktopReportingIdentity()) } }) { Text("My reports") }
            Button(onClick = onClose) { Text("Close") }
        }
        result?.let { Text(it) }
        // The issue link is rebuilt from the current category and details on each recomposition,
        // and nothing is shown when build returns null.
        BSDataIssueLink.build(category, details, launch.context, AppCopy.appVersion, PLATFORM)?.let { Text(it) }
        own.forEach { Text("${it.createdAt} ${it.category} ${it.status} ${it.upstreamUrl ?: ""}") }
    }
}
