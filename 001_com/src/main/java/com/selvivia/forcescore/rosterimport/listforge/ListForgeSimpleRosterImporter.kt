package com.selvivia.forcescore.rosterimport.listforge

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.rosterimport.DetachmentApplier
import com.selvivia.forcescore.rosterimport.RosterImportSupport
import com.selvivia.forcescore.rosterimport.gwapp.UnitNameMatcher

/**
 * From a ListForge Simple-Export text to a roster and force.
 * [ListForgeSimpleExportParser] handles the text shape; [RosterImportSupport]
 * holds the catalogue matching and construction mechanics.
 *
 * Matching is best-effort: units that don't resolve are reported per
 * [ImportedUnit] rather than aborting the import.
 */
object ListForgeSimpleRosterImporter {

    /** How a single parsed unit line resolved to a catalogue entry. */
    data class ImportedUnit(
        val parsed: ListForgeSimpleExportParser.ParsedListForgeUnit,
        /** The match found for this unit's name, if any. */
        val match: UnitNameMatcher.Match?,
        /** The selection constructed on the force; null when none was made. */
        val selection: SelectionVO?
    ) {
        /** True once a [selection] landed on the force. */
        val isMatched: Boolean get() = selection != null
    }

    /**
     * With the default empty detachmentMatches, every header detachment counts as unresolved,
     * because a missing index reads as null.
     */
    data class ImportResult(
        val roster: RosterVO,
        val force: ForceVO,
        /** Parsed list-level header lines. */
        val header: ListForgeSimpleExportParser.ParsedListForgeHeader,
        val units: List<ImportedUnit>,
        /** Lines the parser could not interpret. */
        val unrecognizedLines: List<String>,
        /**
         * Resolution for each of [header]'s detachments, in the same order —
         * null for an entry that didn't resolve.
         */
        val detachmentMatches: List<UnitNameMatcher.Match?> = emptyList()
    ) {
        /** The first successfully resolved detachment match. */
        val detachmentMatch: UnitNameMatcher.Match?
            get() = detachmentMatches.firstOrNull { it != null }

        /**
         * Recomputed on every access; matchedCount plus unmatchedUnits.size always equals
         * units.size.
         */
        val matchedCount: Int get() = units.count { it.isMatched }
        val unmatchedUnits: List<ImportedUnit> get() = units.filter { !it.isMatched }

        /** The detachment names from [header] that did NOT resolve. */
        val unresolvedDetachments: List<String>
            get() = header.detachments.filterIndexed { i, _ -> detachmentMatches.getOrNull(i) == null }
    }

    data class ImportRequest(
        val text: String,
        val gameSystem: GameSystemVO,
        /** The primary catalogue, used for detachments and unit construction. */
        val primaryCatalogue: CatalogueVO,
        val forceEntryId: String,
        val availableCatalogues: List<CatalogueVO> = emptyList(),
        val rosterName: String? = null
    )

    /**
     * Resolve [request] into a roster + force, repricing at the end. Never
     * throws on per-unit match failures — those are reported per [ImportedUnit].
     */
    fun import(request: ImportRequest): ImportResult {
        /**
         * Lines the parser cannot read end up in unrecognizedLines instead of failing the import.
         */
        val parsed = ListForgeSimpleExportParser.parse(request.text)
        /**
         * A blank request.rosterName is kept as given; a blank title falls through, so with no
         * title and faction "Orks" the roster is named "Orks", and with neither it is "Imported
         * Roster".
         */
        val setup = RosterImportSupport.setUpForce(
            gameSystem = request.gameSystem,
            primaryCatalogue = request.primaryCatalogue,
            availableCatalogues = request.availableCatalogues,
            forceEntryId = request.forceEntryId,
            rosterName = request.rosterName ?: parsed.header.title
                ?.takeIf { it.isNotBlank() } ?: parsed.header.faction ?: "Imported Roster"
        )

        // Detachments first, then units.
        val detachmentMatches = DetachmentApplier.applyAll(
            parsed.header.detachments, setup, request.primaryCatalogue
        )

        /**
         * One ImportedUnit per parsed unit, in parse order, whether or not it matched; each name
         * is matched on its own, so repeated names are matched again.
         */
        val units = parsed.units.map { unit ->
            val result =
                RosterImportSupport.matchAndConstruct(unit.name, setup, request.primaryCatalogue)
            ImportedUnit(parsed = unit, match = result.match, selection = result.selection)
        }

        /**
         * Runs once, after detachments and every unit are on the force, so pricing covers the
         * finished force rather than a partial one.
         */
        RosterImportSupport.repriceAll(setup)

        return ImportResult(
            roster = setup.roster,
            force = setup.force,
            header = parsed.header,
            units = units,
            unrecognizedLines = parsed.unrecognizedLines,
            detachmentMatches = detachmentMatches
        )
    }
}
