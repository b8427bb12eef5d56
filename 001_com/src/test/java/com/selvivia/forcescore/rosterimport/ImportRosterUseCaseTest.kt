/*
 * Each test pastes a roster export in one format and asserts that the format detector names that
 * format. It then imports the text into the made-up game system with its single catalogue and
 * checks the force's units and match counts. The import returns an ImportSummary holding the built
 * force, the matched and total unit counts, and the names it could not match.
 */
package com.selvivia.forcescore.rosterimport

import com.selvivia.bsparse.vo.ForceEntryLinkVO
import com.selvivia.forcescore.helpers.MadeUpGameSystem
import kotlin.test.Test
import kotlin.test.assertEquals

/** Pasted roster text of each export family imported into the made-up game system. */
class ImportRosterUseCaseTest {
    /**
     * JUnit builds a new test instance for each test, so the link added to the game system in one
     * test does not carry into the others.
     */
    private val data = MadeUpGameSystem()

    private fun import(text: String, format: RosterExportFormat): RosterExportRouter.ImportSummary {
        // Detection is asserted first, so a misread format fails here rather than inside the
        // import.
        assertEquals(format, RosterExportFormatDetector.detect(text))
        return ImportRosterUseCase.runImport(text, data.gameSystem, data.catalogue, listOf(data.catalogue))
    }

    /** The force's units: the made-up Guards are mandatory, so one stands first in every new force. */
    private fun RosterExportRouter.ImportSummary.unitNames() = force.selections.orEmpty().map { it.name }

    @Test
    fun gwAppExportMatchesANearMissNameAndReportsAnUnknownUnit() {
        val summary = import(
            """
            Warband of the Hills (100 Points)
            Made-Up Faction
            Skirmish (500 Points)

            CHARACTERS

            Capitain (60 Points)
              • Warlord

            BATTLELINE

            Guards (30 Points)

            Dragon Riders (200 Points)

            Exported with App Version: v1.0
            """.trimIndent(),
            RosterExportFormat.GW_APP
        )
        assertEquals("Warband", summary.force.name)
        // The near-miss "Capitain" became "Captain", and the unknown Dragon Riders added no
        // selection.
        assertEquals(listOf("Guards", "Captain", "Guards"), summary.unitNames())
        assertEquals(2, summary.matchedCount)
        // Three units were listed: Captain and Guards matched, Dragon Riders did not.
        assertEquals(3, summary.totalCount)
        assertEquals(listOf("Dragon Riders"), summary.unmatchedNames)
    }

    @Test
    fun newRecruitSimpleExportImportsItsUnits() {
        val summary = import(
            """
            Made-Up Faction - Made-Up Warband - [90pts]

            Captain [60pts]: Sword
            Guards [30pts]: 3x Guard

            Created with newrecruit.eu
            """.trimIndent(),
            RosterExportFormat.NEWRECRUIT_SIMPLE
        )
        // The "3x Guard" line adds no unit of its own; Captain and Guards are the two matched
        // units.
        assertEquals(listOf("Guards", "Captain", "Guards"), summary.unitNames())
        assertEquals(2, summary.matchedCount)
    }

    @Test
    fun listForgeSimpleExportImportsItsUnits() {
        val summary = import(
            """
            Made-Up Warband - Made-Up Faction (90 Points)
            Captain (60 pts)
            3 Guards (30 pts)
            """.trimIndent(),
            RosterExportFormat.LISTFORGE_SIMPLE
        )
        assertEquals(listOf("Guards", "Captain", "Guards"), summary.unitNames())
        assertEquals(2, summary.matchedCount)
    }

    @Test
    fun aosAppExportImportsTheUnitsOfItsRegiments() {
        // The made-up system has no regiments: a warband is linked as one, as an AoS system links its regiments.
        data.gameSystem.forceEntries!!.first().forceEntryLinks =
            arrayListOf(ForceEntryLinkVO(id = "mus-fel-regiment", name = "Regiment", targetId = "mus-fe-warband"))
        val summary = import(
            """
            Made-Up Warband 90 / 500 pts
            ---
            Made-Up Faction | Warband
            ---
            Regiment 1
            Captain (60)
            • General
            Guards (30)
            ---
            Created with the app
            """.trimIndent(),
            RosterExportFormat.GW_AOS_APP
        )
        // The units land in the single child force made for the regiment; takeLast(2) skips
        // whatever that force holds before them.
        assertEquals(listOf("Captain", "Guards"), summary.force.forces.orEmpty().single().selections.orEmpty().map { it.name }.takeLast(2))
        assertEquals(2, summary.matchedCount)
        // The General line under Captain is not counted as a unit.
        assertEquals(2, summary.totalCount)
    }
}
