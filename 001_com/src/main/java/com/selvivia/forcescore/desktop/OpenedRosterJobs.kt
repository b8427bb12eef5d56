/*
 * Gives the desktop app its roster work: opening and recording a roster file, writing one back in
 * its own format, editing a unit's name, tag and notes, text exports, recent rosters, import from
 * pasted text, and file insights. Edits change the opened roster's objects, write the roster to
 * its file with [writeRosterFile] and read the file again. The screens then continue from the
 * reopened [ForceInterface] handed up through onChanged. Exports are kept as pairs of label and
 * lambda and run only when their button is pressed. Saving a recent roster's row updates both its
 * file and its stored row, which the tiles and rows read through the repository's flow.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.compose.components.SharedFileInfoRow
import com.selvivia.forcescore.compose.components.SharedSectionHeader
import com.selvivia.forcescore.compose.components.SharedSnippetView
import com.selvivia.forcescore.compose.forcelist.SharedOverviewRow
import com.selvivia.forcescore.compose.forcelist.SharedRecentRostersView
import com.selvivia.forcescore.compose.forcelist.SharedRosterList
import com.selvivia.forcescore.compose.forcelist.SharedSelectionDetailView
import com.selvivia.forcescore.compose.forcelist.SharedSubdivisionDetailView
import com.selvivia.forcescore.compose.unitdetail.SharedUnitDetailRouter
import com.selvivia.forcescore.export.ExportGranularity
import com.selvivia.forcescore.export.GwAppTextExporter
import com.selvivia.forcescore.export.ListForgeLink
import com.selvivia.forcescore.export.RosterTextExporter
import com.selvivia.forcescore.export.exportGranularityOptions
import com.selvivia.forcescore.export.pdf.ForcesPdfDocument
import com.selvivia.forcescore.export.pdf.PdfDateStamps
import com.selvivia.forcescore.export.pdf.RosterPdfDocumentBuilder
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.rosterimport.ImportRosterUseCase
import com.selvivia.forcescore.rosterimport.RosterExportRouter
import com.selvivia.forcescore.thumbnails.search.ForcesBackendSearchService
import com.selvivia.forcescore.thumbnails.viewmodels.ThumbnailSearchViewModel
import com.selvivia.forcescore.viewmodels.FileInfoViewModel
import com.selvivia.forcescore.viewmodels.InstalledGameSystem
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.EmojiTags
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.RosterParser
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.launch

/** [file] opened, and stamped in recent rosters as last opened. */
suspend fun openAndRecordRoster(app: DesktopApp, file: File): ForceInterface =
    openRosterFile(file).also { app.rosterMetaRepository.record(it, file.absolutePath) }

/** [roster] written back to [file] in the file's own format (.rosz, .json or .ros). */
fun writeRosterFile(file: File, roster: RosterVO) {
    // Matched on the lowercased extension, so "ARMY.ROSZ" is zipped too; any other extension gets
    // plain roster text.
    when (file.extension.lowercase()) {
        "rosz", "zip" -> ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry(file.nameWithoutExtension + ".ros"))
            // A zipped roster holds one entry named after the file, so army.rosz holds army.ros,
            // with the roster text encoded as UTF-8.
            zip.write(RosterParser.encodeRoster(roster).toByteArray())
            // The entry is closed before use closes the stream and finishes the archive.
            zip.closeEntry()
        }
        "json" -> file.writeText(RosterParser.encodeRoster(roster, asJson = true))
        else -> file.writeText(RosterParser.encodeRoster(roster))
    }
}

/**
 * The unit card's saves. The name is the unit's custom name, the tag and the notes its custom
 * notes (the tag as their prefix); the roster is written back to [file] and read again.
 */
fun saveUnit(file: File, force: ForceInterface, unit: GenericUnit, name: String? = unit.customName, tag: String? = unit.tag(), notes: String? = unit.customNotes()): ForceInterface {
    // A blank name becomes null, so saving an empty name clears the custom name.
    unit.selection.customName = name?.ifBlank { null }
    unit.selection.customNotes = EmojiTags.compose(tag?.ifBlank { null }, notes)
    // The two assignments above changed the unit inside [force], so writing force.roster saves the
    // edit; callers go on with the reopened roster.
    writeRosterFile(file, force.roster)
    return openRosterFile(file)
}

/** The opened roster's summaries and exports, each an action's label and the text it shows. */
fun rosterExports(force: ForceInterface, granularity: ExportGranularity): List<Pair<String, () -> String>> = listOf(
    "Summary" to { force.getRosterSummary(RosterSummaryDetail.Default) },
    "Medium summary" to { force.getRosterSummary(RosterSummaryDetail.Medium) },
    "Brief summary" to { force.getRosterSummary(RosterSummaryDetail.Brief) },
    "Text" to { RosterTextExporter.export(force.roster, granularity) },
    "GW app text" to { GwAppTextExporter.export(force.roster) ?: "No app text: only Warhammer 40,000 rosters with a force have one" },
    "ListForge link" to {
        // Availability is checked first; an available roster can still get no URL, which gives its
        // own message.
        if (ListForgeLink.isAvailable(force.roster, force.gameSystem)) ListForgeLink.url(force.roster) ?: "No link: the roster is too long"
        else "No link: only 10th and 11th edition rosters have one"
    },
    "PDF document" to { pdfDocumentText(RosterPdfDocumentBuilder.build(force.roster, granularity, PdfDateStamps.display(), PdfDateStamps.fileStamp())) },
)

/** The built PDF document as lines: its file name, title and subtitle, each block (kind, label, text) and the footer. No PDF is drawn. */
fun pdfDocumentText(document: ForcesPdfDocument): String = buildString {
    appendLine("${document.suggestedFileName}: ${document.title} — ${document.subtitle}")
    // Each block takes one line, indented two spaces per indent level, with blank text dropped:
    // level 1, kind X, label "Wargear" and empty text give "  [X] Wargear".
    document.blocks.forEach { block ->
        appendLine("  ".repeat(block.indentLevel) + "[${block.kind}] " + listOfNotNull(block.label, block.text.plainText.ifBlank { null }).joinToString(": "))
    }
    // The footer ends the text without a line break.
    append(document.footerLeft)
}

/** Pasted [text] imported into [system], [catalogue] its primary catalogue; the router's message when it can't. */
fun importRosterText(system: InstalledGameSystem, catalogue: CatalogueVO, text: String): Result<RosterExportRouter.ImportSummary> =
    runCatching { ImportRosterUseCase.runImport(text, system.gameSystem, catalogue, system.catalogues) }

/** The unit of [id] among [force]'s units and their children. */
private fun ForceInterface.unit(id: String): GenericUnit? {
    // Checks a whole level before descending into children, so a top-level unit wins over a nested
    // one with the same id; the result is null when nothing matches.
    fun find(units: List<GenericUnit>): GenericUnit? = units.firstOrNull { it.id == id } ?: units.firstNotNullOfOrNull { find(it.children) }
    return find(subdivisions.flatMap { it.units })
}

/**
 * The opened roster's overview (costs, name, notes) and list; beside it the chosen unit's
 * card, or a force's rules and selections (its header clicked), or a selection's.
 */
@Composable
internal fun OpenedRoster(app: DesktopApp, file: File, force: ForceInterface, onChanged: (ForceInterface) -> Unit) {
    // Holds a unit, a subdivision or a selection, whichever was clicked last; it resets to none
    // when another file is shown.
    var detail by remember(file) { mutableStateOf<Any?>(null) }
    val isPro by app.proSubscription.subscribedFlow.collectAsState()
    // One client for this screen, closed when the screen leaves the composition.
    val httpClient = remember { createHttpClient() }
    DisposableEffect(httpClient) { onDispose { httpClient.close() } }
    // A new thumbnail search view model for each shown detail, so a newly chosen unit starts
    // without the last unit's search.
    val thumbnails = remember(detail) { ThumbnailSearchViewModel(app.unitThumbnails, ForcesBackendSearchService(httpClient, appVersion = AppCopy.appVersion)) }
    val search by thumbnails.uiState.collectAsState()
    var refreshKey by remember { mutableIntStateOf(0) }
    // The key also rises on the first composition; every later search status change bumps it so
    // the unit card reloads its thumbnail.
    LaunchedEffect(search.searchStatus) { refreshKey++ }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f)) {
            SharedOverviewRow(force)
            SettingsRosterList(
                app.settings, force, detail as? GenericUnit, { detail = it }, isPro,
                onSubdivisionSelected = { detail = it }, onSelectionSelected = { detail = it },
            )
        }
        Box(Modifier.weight(1f)) {
            // When nothing is selected, or the value is of any other type, the right half stays
            // empty.
            when (val shown = detail) {
                is GenericUnit -> Column {
                    // Each save writes and reopens the file, hands the new roster up, and finds
                    // the unit again by id in it, since [shown] belongs to the old roster; if the
                    // unit is not found, the pane empties.
                    fun save(name: String? = shown.customName, tag: String? = shown.tag(), notes: String? = shown.customNotes()) {
                        val reopened = saveUnit(file, force, shown, name, tag, notes)
                        onChanged(reopened)
                        detail = reopened.unit(shown.id)
                    }
                    // The search's message is shown with the name of the unit it was for.
                    search.searchMessage?.let { Text("${search.unitName}: $it", Modifier.padding(4.dp)) }
                    SharedUnitDetailRouter(
                        unit = shown,
                        onSaveName = { save(name = it) },
                        onSaveNotes = { save(notes = it) },
                        onSaveTag = { save(tag = it) },
                        onThumbnailTapped = {
                            val catalogue = force.subdivisions.firstOrNull { s -> shown in s.units }?.force?.catalogueName
                            thumbnails.initialize(shown.name, catalogue, shown.gameSystem.name, force.roster.gameSystemName)
                            thumbnails.performSearch()
                        },
                        thumbnailRefreshKey = refreshKey,
                        isProSubscribed = isPro,
                    )
                }
                is SubdivisionInterface -> SharedSubdivisionDetailView(shown)
                is SelectionInterface -> SharedSelectionDetailView(shown)
            }
        }
    }
}

/** A granularity for the plain text and the PDF document, an action for each summary and export, and its result. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RosterExports(force: ForceInterface) {
    // The granularity survives a new roster, while the shown result is cleared whenever [force]
    // changes.
    var granularity by remember { mutableStateOf(ExportGranularity.STANDARD) }
    var result by remember(force) { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(8.dp).verticalScroll(rememberScrollState())) {
        exportGranularityOptions.forEach { option ->
            val mark = if (option.granularity == granularity) "● " else "○ "
            Text("$mark${option.title}: ${option.description}", Modifier.clickable { granularity = option.granularity }.padding(2.dp))
        }
        // Each export is built only when its button is pressed, with the granularity chosen at
        // that moment.
        FlowRow { rosterExports(force, granularity).forEach { (label, export) -> Button({ result = export() }, Modifier.padding(end = 4.dp)) { Text(label) } } }
        // Lets the result be selected and copied.
        SelectionContainer { Text(result, Modifier.padding(top = 8.dp)) }
    }
}

/** A recent roster's name (a blank one keeps the file's) and notes, written into its file as the unit card's saves are, and into its row. */
suspend fun saveRecentRoster(app: DesktopApp, path: String, name: String?, notes: String?) {
    val file = File(path)
    // Any failure reading or writing the file is dropped, and the rows below are updated anyway. A
    // null name keeps the roster's name, while null notes clear its notes.
    runCatching { writeRosterFile(file, openRosterFile(file).roster.apply { name?.let { this.name = it }; customNotes = notes }) }
    app.rosterMetaRepository.updateName(path, name)
    app.rosterMetaRepository.updateNotes(path, notes)
}

/** The recent rosters' tiles (a tile opens its roster), and a row each to rename it, note it or take it off the list. */
@Composable
internal fun RecentRosters(app: DesktopApp, onOpen: (String) -> Unit) {
    val repository = app.rosterMetaRepository
    // The flow is remembered so recomposition does not subscribe again; the list starts empty.
    val recent by remember { repository.observeAll() }.collectAsState(emptyList())
    // Saves and deletions run in a scope tied to this screen.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(8.dp).verticalScroll(rememberScrollState())) {
        if (recent.isEmpty()) Text("No recent rosters: open a roster file")
        // The tiles are asked for six recent rosters, shown with extensions; a click passes the
        // file path to onOpen.
        SharedRecentRostersView(recent, numberOfRecent = 6, showFileExtension = true, onRosterSelected = onOpen)
        // Each row saves or deletes by its file path.
        recent.forEach { meta -> RecentRosterRow(meta, { name, notes -> scope.launch { saveRecentRoster(app, meta.filePath, name, notes) } }) { scope.launch { repository.deleteAt(meta.filePath) } } }
    }
}

/**
 * One recent roster's editable name and notes with save and delete buttons, then a line of its
 * game system, catalogues, cost and path. The fields start from the stored row and reset whenever
 * that row changes.
 */
@Composable
private fun RecentRosterRow(meta: RosterMetaVO, onSave: (String?, String?) -> Unit, onDelete: () -> Unit) {
    var name by remember(meta) { mutableStateOf(meta.name.orEmpty()) }
    var notes by remember(meta) { mutableStateOf(meta.notes.orEmpty()) }
    Row(Modifier.padding(2.dp)) {
        TextField(name, { name = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.weight(1f))
        TextField(notes, { notes = it }, label = { Text("Notes") }, modifier = Modifier.weight(1f))
        // Blank fields are sent as null, so a cleared name keeps the file's own name.
        Button({ onSave(name.ifBlank { null }, notes.ifBlank { null }) }, Modifier.padding(start = 4.dp)) { Text("Save") }
        Button(onDelete, Modifier.padding(start = 4.dp)) { Text("Delete") }
    }
    Text("${meta.gameSystemName} · ${meta.catalogueNames} · ${meta.cost} · ${meta.filePath}", Modifier.padding(start = 8.dp, bottom = 6.dp))
}

/** An installed game system and its primary catalogue picked, the pasted text imported; its matched and unmatched units and the roster. */
@Composable
internal fun ImportRoster(app: DesktopApp) {
    // Refreshed once for this screen's composition.
    val helper = remember { JvmRepositoryHelper().apply { refresh() } }
    // The first repository is chosen at start, or none when no system is installed.
    var repositoryId by remember { mutableStateOf(helper.repositories.firstOrNull()?.id) }
    val system = remember(repositoryId) { repositoryId?.let { InstalledGameSystem.find(it, helper) } }
    // Choosing another system resets the catalogue to that system's first one.
    var catalogue by remember(system) { mutableStateOf(system?.catalogues?.firstOrNull()) }
    var text by remember { mutableStateOf("") }
    // Null until the first import, then the last import's success or failure.
    var result by remember { mutableStateOf<Result<RosterExportRouter.ImportSummary>?>(null) }
    val isPro by app.proSubscription.subscribedFlow.collectAsState()
    Row(Modifier.fillMaxSize().padding(8.dp)) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            helper.repositories.forEach { repository ->
                Text((if (repository.id == repositoryId) "● " else "○ ") + repository.name, Modifier.clickable { repositoryId = repository.id }.padding(2.dp))
            }
            system?.catalogues?.forEach { c ->
                Text((if (c == catalogue) "  ● " else "  ○ ") + c.name, Modifier.clickable { catalogue = c }.padding(2.dp))
            }
            TextField(text, { text = it }, label = { Text("Pasted roster text") }, minLines = 4, modifier = Modifier.padding(vertical = 4.dp))
            // A missing system and a missing catalogue both give the same failure; a system with
            // no catalogues makes the inner let yield null, and so the failure.
            Button({ result = system?.let { s -> catalogue?.let { importRosterText(s, it, text) } } ?: Result.failure(IllegalStateException("Install a game system first")) }) { Text("Import") }
            // Falls back to the exception's text when it has no message.
            result?.onFailure { Text(it.message ?: it.toString()) }
            result?.onSuccess { summary ->
                Text("Matched ${summary.matchedCount} of ${summary.totalCount} units", fontWeight = FontWeight.Bold)
                // Unmatched names are listed only when there are some.
                if (summary.unmatchedNames.isNotEmpty()) Text("Not matched: ${summary.unmatchedNames.joinToString()}")
            }
        }
        result?.onSuccess { summary ->
            Column(Modifier.weight(1f)) {
                // Built once per import result.
                val force = remember(summary) { RosterForceFactory.createOrGeneric(summary.roster) }
                SharedOverviewRow(force)
                // The imported roster is shown read-only: no unit is selected and clicks do
                // nothing.
                SharedRosterList(force = force, selectedUnit = null, onUnitSelected = {}, hidesCostWhenZero = false, isPro = isPro)
            }
        }
    }
}

/** The file's insights (top keywords and types, unit composition, snippets) and its army rankings, which need Forces Pro. */
@Composable
internal fun FileInsights(app: DesktopApp, info: FileInfoViewModel) {
    val keywords by info.insights.topKeywords.collectAsState()
    val types by info.insights.topTypes.collectAsState()
    val composition by info.insights.unitComposition.collectAsState()
    val snippets by info.insights.snippets.collectAsState()
    val rankings by info.armyRankings.collectAsState()
    val loading by info.isLoadingRankings.collectAsState()
    val isPro by app.proSubscription.subscribedFlow.collectAsState()
    SharedSectionHeader("Insights")
    // Each keyword is a pair of name and count, shown as "name (count)".
    SharedFileInfoRow("Top keywords", keywords.joinToString { "${it.first} (${it.second})" })
    SharedFileInfoRow("Top types", types.joinToString { "${it.first} (${it.second})" })
    SharedFileInfoRow("Unit composition", composition.entries.joinToString { "${it.key}: ${it.value}" })
    snippets.forEach { SharedSnippetView(it) }
    SharedSectionHeader("Army rankings")
    // Without Pro the rankings stay locked whatever their loading state; with Pro a ranking of
    // 0.1234 shows as "12.3%".
    when {
        !isPro -> ProLocked()
        loading -> Text("Loading…", Modifier.padding(16.dp))
        else -> rankings.forEach { SharedFileInfoRow("#${it.ranking} ${it.name}", "%.1f%%".format(it.percent * 100)) }
    }
}
