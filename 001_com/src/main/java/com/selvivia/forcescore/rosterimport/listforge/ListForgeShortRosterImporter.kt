package com.selvivia.forcescore.rosterimport.listforge

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.rosterimport.DetachmentApplier
import com.selvivia.forcescore.rosterimport.ForceDispositionApplier
import com.selvivia.forcescore.rosterimport.RosterImportSupport
import com.selvivia.forcescore.rosterimport.gwapp.UnitNameMatcher

/**
 * Builds a [RosterVO] from [ListForgeShortExportParser] output.
 *
 * The header's detachments and mission are applied via [DetachmentApplier] /
 * [ForceDispositionApplier]; each unit is matched and constructed as plain copies through
 * [RosterImportSupport]. Unmatched entries surface in [ImportResult.units] /
 * [ImportResult.unrecognizedLines] for the caller to report.
 */
object ListForgeShortRosterImporter {

    data class ImportRequest(
        val text: String,
        val gameSystem: GameSystemVO,
        val primaryCatalogue: CatalogueVO,
        val forceEntryId: String,
        val availableCatalogues: List<CatalogueVO> = emptyList(),
        val rosterName: String? = null,
    )

    /** One constructed copy of a unit, plus the catalog match that produced it (null when nothing matched). */
    data class ImportedCopy(
        val match: UnitNameMatcher.Match?,
        val selection: SelectionVO?,
    ) {
        /**
         * This depends on the constructed selection, not the match, so a copy with a match but no
         * selection still counts as unmatched.
         */
        val isMatched: Boolean get() = selection != null
    }

    /**
     * One unit block from the text: the unit's count of copies, plus the copies of the unit it is
     * [attached to][ListForgeShortExportParser.ParsedShortUnit.attachedTo] (empty when none).
     */
    data class ImportedUnit(
        val parsed: ListForgeShortExportParser.ParsedShortUnit,
        val copies: List<ImportedCopy>,
        val attachedCopies: List<ImportedCopy>,
    ) {
        /**
         * An empty copy list passes here, so a unit with a count of 0 and nothing attached counts
         * as matched.
         */
        val allMatched: Boolean get() = copies.all { it.isMatched } && attachedCopies.all { it.isMatched }
    }

    data class ImportResult(
        val roster: RosterVO,
        val force: ForceVO,
        val header: ListForgeShortExportParser.ParsedShortHeader,
        val units: List<ImportedUnit>,
        val unrecognizedLines: List<String>,
        /**
         * One entry per [ListForgeShortExportParser.ParsedShortHeader.detachments] in order: the catalog
         * match for that detachment (null when nothing matched).
         */
        val detachmentMatches: List<UnitNameMatcher.Match?> = emptyList(),
        /** The catalog match that assigned the mission dispositions (null when nothing matched). */
        val forceDispositionMatch: UnitNameMatcher.Match? = null,
    ) {
        /** The first non-null detachment match — convenience for the single-detachment common case. */
        val detachmentMatch: UnitNameMatcher.Match? get() = detachmentMatches.firstNotNullOfOrNull { it }

        /** Chosen detachments that couldn't be matched, so the caller can report rather than drop them. */
        val unresolvedDetachments: List<String>
            get() = header.detachments.filterIndexed { i, _ -> detachmentMatches.getOrNull(i) == null }

        /**
         * A unit with a count of 2 attached to a unit with a count of 1 adds 3 here.
         */
        val totalCopies: Int get() = units.sumOf { it.copies.size + it.attachedCopies.size }
        val matchedCopies: Int
            get() = units.sumOf { u -> u.copies.count { it.isMatched } + u.attachedCopies.count { it.isMatched } }
        val unmatchedUnits: List<ImportedUnit> get() = units.filterNot { it.allMatched }
    }

    fun import(request: ImportRequest): ImportResult {
        val parsed = ListForgeShortExportParser.parse(request.text)

        // The request's name wins over the header title. A blank title falls back to "Imported
        // Roster".
        val setup = RosterImportSupport.setUpForce(
            gameSystem = request.gameSystem,
            primaryCatalogue = request.primaryCatalogue,
            availableCatalogues = request.availableCatalogues,
            forceEntryId = request.forceEntryId,
            rosterName = request.rosterName ?: parsed.header.title.ifBlank { "Imported Roster" },
        )

        // The result is indexed in step with header.detachments. unresolvedDetachments treats any
        // index past its end as unmatched.
        val detachmentMatches = DetachmentApplier.applyAll(
            detachmentNames = parsed.header.detachments,
            setup = setup,
            catalogue = request.primaryCatalogue,
        )
        val forceDispositionMatch = ForceDispositionApplier.apply(
            dispositionName = parsed.header.mission,
            setup = setup,
            catalogue = request.primaryCatalogue,
        )

        // Units are added in text order, after the header's detachments and mission have been
        // applied to the force.
        val importedUnits = parsed.units.map { addUnit(it, setup, request.primaryCatalogue) }

        // Runs once, after detachments, mission dispositions and every unit have been added, so
        // nothing added later is left unpriced.
        RosterImportSupport.repriceAll(setup)

        return ImportResult(
            roster = setup.roster,
            force = setup.force,
            header = parsed.header,
            units = importedUnits,
            unrecognizedLines = parsed.unrecognizedLines,
            detachmentMatches = detachmentMatches,
            forceDispositionMatch = forceDispositionMatch,
        )
    }

    private fun addUnit(
        parsedUnit: ListForgeShortExportParser.ParsedShortUnit,
        setup: RosterImportSupport.Setup,
        catalogue: CatalogueVO,
    ): ImportedUnit {
        val copies = addCopies(parsedUnit.name, parsedUnit.count, setup, catalogue)
        val attached = parsedUnit.attachedTo
        // Attached copies are built under this block, so they are reported and counted with the
        // unit that names them.
        val attachedCopies = if (attached != null) {
            addCopies(attached.name, attached.count, setup, catalogue)
        } else {
            emptyList()
        }
        return ImportedUnit(parsedUnit, copies = copies, attachedCopies = attachedCopies)
    }

    /** [count] independent matches/constructions of a single unit entry. */
    private fun addCopies(
        name: String,
        count: Int,
        setup: RosterImportSupport.Setup,
        catalogue: CatalogueVO,
    ): List<ImportedCopy> =
        (1..count).map {
            // Each copy is matched and constructed on its own, so a count of 3 gives three
            // selections. A count of 0 or less gives an empty list.
            val result = RosterImportSupport.matchAndConstruct(name, setup, catalogue)
            ImportedCopy(match = result.match, selection = result.selection)
        }
}
