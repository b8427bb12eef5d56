/*
 * Exercises the glue around an opened roster file. It covers the force header and the unit card
 * writing notes and a tag back to the file, and saving a unit into a zipped roster. It also covers
 * the recent-rosters tiles with their name and notes, the text exports, importing pasted text into
 * an installed game system, and the file insights with the rankings gate. Rosters are read from
 * stubs/data/rosters and, where a test writes, copied first into the MadeUpHome directory. Changes
 * are checked by reopening the file or querying the roster meta repository rather than by reading
 * the screen's state.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.export.ExportGranularity
import com.selvivia.forcescore.export.ListForgeLink
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.MadeUpGameSystem
import com.selvivia.forcescore.helpers.MadeUpHome
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.meta.repository.MetaRepositoryImpl
import com.selvivia.forcescore.models.ArmyRanking
import com.selvivia.forcescore.viewmodels.FileInfoViewModel
import com.selvivia.forcescore.viewmodels.InstalledGameSystem
import com.selvivia.forcesmodels.AppCopy
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule

/** The opened roster's jobs through their own glue, on the made-up rosters of stubs/data. */
class OpenedRosterJobsTest {
    @get:Rule
    val madeUpHome = MadeUpHome()

    @get:Rule
    val compose = createComposeRule()

    /**
     * basedir is read as a system property, falling back to the working directory when it is
     * unset.
     */
    private val rosters = File(System.getProperty("basedir") ?: ".", "stubs/data/rosters")
    /**
     * File.copyTo doesn't overwrite by default, so it throws if that name already exists in the
     * home directory.
     */
    private fun copied(name: String) = File(rosters, name).copyTo(File(madeUpHome.dir, name))

    @Test
    fun theForceHeaderShowsItsRuleAndTheUnitCardSavesNotesAndTagToTheFile() {
        val file = copied("Made-Up Warband.ros")
        // Held in Compose state so the force passed to the callback recomposes OpenedRoster.
        var force by mutableStateOf(openRosterFile(file))
        compose.setContent { MaterialTheme { OpenedRoster(DesktopApp(), file, force) { force = it } } }

        // Opens the force header through the node showing 105; its rule text is then awaited.
        compose.onNodeWithText("105").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("This model ignores the first failed morale test each game.").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Captain", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Add notes").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Leads")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Tag").performClick()
        compose.onNodeWithText("⚔️  Sword").performClick()
        compose.waitForIdle()

        // The roster is opened again from disk, so the tag, the notes and the unchanged custom
        // name are read from the file, not the screen.
        val captain = openRosterFile(file).subdivisions.first().units.first { it.name == "Captain" }
        assertEquals("⚔️", captain.tag())
        assertEquals("Leads", captain.customNotes())
        assertEquals("Old Brann", captain.customName)
    }

    @Test
    fun aZippedRosterIsWrittenBackZippedWithTheUnitsNewName() {
        val file = File(madeUpHome.dir, "band.rosz")
        // Writes the plain roster into a .rosz file first, so the save under test starts from a
        // zipped file.
        writeRosterFile(file, openRosterFile(File(rosters, "Made-Up Warband.ros")).roster)
        val force = openRosterFile(file)
        saveUnit(file, force, force.subdivisions.first().units.first { it.name == "Captain" }, name = "Young Brann")

        val captain = openRosterFile(file).subdivisions.first().units.first { it.name == "Captain" }
        assertEquals("Young Brann", captain.customName)
        // Only the name was passed to saveUnit, so no tag appears after the save.
        assertEquals(null, captain.tag())
    }

    @Test
    fun anOpenedRosterIsARecentTileThatOpensItAndIsRenamedAndRemoved() {
        val app = DesktopApp()
        val file = copied("Made-Up Warband.ros")
        val path = file.absolutePath
        val repository = RosterMetaRepository(app.appDatabase.rosterMetaDAO())
        // Opening records the roster in the meta table, which RecentRosters then lists.
        runBlocking { openAndRecordRoster(app, file) }
        var opened: String? = null
        compose.setContent { MaterialTheme { RecentRosters(app) { opened = it } } }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("135").fetchSemanticsNodes().isNotEmpty() }
        // The tile is found by the text 135; clicking the first match must pass the file's
        // absolute path to the callback.
        compose.onAllNodesWithText("135").onFirst().performClick()
        assertEquals(path, opened)

        // Of the tile's two text fields, the second holds the notes and the first the name.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("Bring dice")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { runBlocking { repository.findByPath(path)?.notes } == "Bring dice" }

        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(10_000) { runBlocking { repository.findByPath(path) } == null }
    }

    @Test
    fun aRecentRostersNewNameAndNotesAreWrittenIntoItsFileAndKeptOnReopening() {
        val app = DesktopApp()
        val file = copied("Made-Up Tenth Army.ros")
        val path = file.absolutePath
        runBlocking { openAndRecordRoster(app, file) }
        compose.setContent { MaterialTheme { RecentRosters(app) {} } }

        // Waits until both the name and the notes fields are on screen before their text is
        // replaced.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Brann Warband")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("Bring for Tuesday league")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { runBlocking { app.rosterMetaRepository.findByPath(path)?.notes } == "Bring for Tuesday league" }

        // Opening and recording the file again must leave the name and notes as they were edited.
        runBlocking { openAndRecordRoster(app, file) }
        val meta = runBlocking { app.rosterMetaRepository.findByPath(path) }!!
        assertEquals("Brann Warband" to "Bring for Tuesday league", meta.name to meta.notes)
    }

    @Test
    fun theTenthEditionRosterHasEachSummaryAndExport(): Unit = StubServerProcess().use {
        // The remote feature flags are refreshed from the stub server before the exports are
        // built.
        runBlocking { RemoteFeatureFlags.refreshIfNeeded() }
        val force = openRosterFile(File(rosters, "Made-Up Tenth Army.ros"))
        // Each export is a label paired with a function; all of them are run once here and kept by
        // label.
        val exports = rosterExports(force, ExportGranularity.STANDARD).associate { (label, export) -> label to export() }

        val summary = exports.getValue("Summary")
        assertTrue("Army: Made-Up Faction\n" in summary && "Detachment: Shield Wall\nPoints: 385 pts" in summary, summary)
        // The profiles' values carry their own inch and plus marks.
        assertTrue("Stats: M:6\" T:4 W:5 Ld:6+ Sv:3+ (" in summary && "- Arc Pistol: 12\" A:1 BS:2+ S:5" in summary, summary)
        assertTrue(exports.getValue("Brief summary") != exports.getValue("Summary"))
        assertTrue("Captain" in exports.getValue("Text"))
        assertTrue("Captain (75 Points)" in exports.getValue("GW app text"), exports.getValue("GW app text"))
        assertTrue(exports.getValue("ListForge link").startsWith(ListForgeLink.IMPORT_URL))
        // The PDF export is checked as text, by its title marker with the roster's name.
        assertTrue("[DOCUMENT_TITLE] Tenth Army" in exports.getValue("PDF document"), exports.getValue("PDF document"))
        // A roster of another game system has no app text: the action says so.
        assertTrue(rosterExports(openRosterFile(File(rosters, "Made-Up Warband.ros")), ExportGranularity.STANDARD)
            .first { it.first == "GW app text" }.second().startsWith("No app text"))
    }

    @Test
    fun pastedTextIsImportedIntoTheInstalledGameSystemAndUnknownTextGivesTheRoutersMessage() {
        // single() requires exactly one repository after refresh; its id finds the installed game
        // system.
        val system = InstalledGameSystem.find(JvmRepositoryHelper().apply { refresh() }.repositories.single().id)!!
        val catalogue = system.catalogues.single()
        val text = "Made-Up Warband - Made-Up Faction (90 Points)\nCaptain (60 pts)\n3 Guards (30 pts)\n2 Dragons (100 pts)"

        val summary = importRosterText(system, catalogue, text).getOrThrow()
        // Of the three unit lines, Captain and Guards match the catalogue and Dragons doesn't; the
        // header line with the roster name is not counted.
        assertEquals(2, summary.matchedCount)
        assertEquals(3, summary.totalCount)
        assertEquals(listOf("Dragons"), summary.unmatchedNames)
        // Empty text is not recognised as any export format and comes back as a failed Result
        // carrying the router's message.
        assertTrue("no known export format" in importRosterText(system, catalogue, "").exceptionOrNull()!!.message!!)
    }

    /** The import on the installed 10th edition: the force starts with its Detachment, and the header's "Vanguard" is set in it. */
    @Test
    fun thePastedHeadersDetachmentIsSetInTheImportedForce() {
        MadeUpGameSystem.install(madeUpHome.dir, "wh40k-10e", "gamesystem-10e")
        // Looked up by the id mw-sys after the 10th-edition install just above.
        val system = InstalledGameSystem.find("mw-sys")!!
        val text = "Tenth Army (75 Points)\n\nMade-Up Faction\nVanguard (0 Detachment Points)\nClash (1,000 Points)\n\nCHARACTERS\n\nCaptain (75 Points)"

        val force = importRosterText(system, system.catalogues.single(), text).getOrThrow().force
        // The force's Detachment selection must hold Vanguard alone, the header line's name
        // without its points.
        val detachments = force.selections!!.single { it.name == "Detachment" }.selections!!.map { it.name }
        assertEquals(listOf("Vanguard"), detachments)
    }

    @Test
    fun fileInfoShowsTheInsightsAndTheRankingsGateWhileUnpaid(): Unit = StubServerProcess().use {
        val file = File(rosters, "Made-Up Tenth Army.ros")
        val app = DesktopApp()
        val force = openRosterFile(file)
        val info = fileInfoViewModel(app, force, file)
        compose.setContent { MaterialTheme { Column { FileInsights(app, info) } } }

        // Waits for the line counting one of each unit; the other insights are then checked
        // without waiting.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Captain: 1, Guards: 1, Strider: 1").fetchSemanticsNodes().isNotEmpty() }
        // The keywords and the types (battlefield roles) both count the two infantry units.
        compose.onAllNodesWithText("Infantry (2)", substring = true).assertCountEquals(2)
        compose.onNodeWithText(AppCopy.metaTabLockedTitle).assertExists()
        // Unpaid, the view model built by fileInfoViewModel holds no rankings.
        assertTrue(info.armyRankings.value.isEmpty())

        // Paid (set here, in the test alone), the same file ranks its faction in the meta report.
        val paid = FileInfoViewModel(force, emptyList(), file.name, null, file.parent, MetaRepositoryImpl(), isPro = true)
        val rankings = runBlocking { withTimeout(10_000) { paid.armyRankings.first { it.isNotEmpty() } } }
        assertEquals(listOf(ArmyRanking("Made-Up Faction", 1, 0.5)), rankings)
    }
}
