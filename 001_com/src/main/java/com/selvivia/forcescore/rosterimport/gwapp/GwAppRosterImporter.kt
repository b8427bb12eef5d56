package com.selvivia.forcescore.rosterimport.gwapp

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.rosterimport.DetachmentApplier
import com.selvivia.forcescore.rosterimport.RosterImportSupport

/**
 * Orchestrates a Warhammer Companion App (GW App) text export into a new [RosterVO].
 *
 * Every unit is name-matched against the given catalogue. The shared roster plumbing —
 * set-up, point repricing, matching and construction — lives in [RosterImportSupport].
 * What is parser-specific stays here: detachment application via [DetachmentApplier] and
 * the name-only [GwAppEnhancementApplier] path for the Enhancements section.
 */
object GwAppRosterImporter {

    data class ImportRequest(
        val text: String,
        val gameSystem: GameSystemVO,
        val primaryCatalogue: CatalogueVO,
        val forceEntryId: String,
        val availableCatalogues: List<CatalogueVO> = emptyList(),
        val rosterName: String? = null
    )

    /** A parsed unit plus its resolved outcome. */
    data class ImportedUnit(
        val parsed: GwAppExportParser.ParsedGwUnit,
        val match: UnitNameMatcher.Match?,
        val selection: SelectionVO?,
        /** Result of applying the unit's GW App enhancement line; null when absent. */
        val enhancementMatch: UnitNameMatcher.Match? = null
    ) {
        /**
         * Matched is judged by whether a selection was built, not by whether a name match exists.
         */
        val isMatched: Boolean get() = selection != null

        /** The unit names an enhancement, but it could not be resolved or applied. */
        val hasUnresolvedEnhancement: Boolean
            get() = parsed.enhancement != null && enhancementMatch == null
    }

    /**
     * With the default empty detachmentMatches, getOrNull returns null for every index, so every
     * header detachment counts as unresolved.
     */
    data class ImportResult(
        val roster: RosterVO,
        val force: ForceVO,
        val header: GwAppExportParser.ParsedGwHeader,
        val units: List<ImportedUnit>,
        val unrecognizedParagraphs: List<String>,
        /** Match result for each entry of [header.detachments], parallel to it (null =
         *  unresolved). */
        val detachmentMatches: List<UnitNameMatcher.Match?> = emptyList()
    ) {
        /** First successfully matched detachment, or null when none were supplied or resolved. */
        val detachmentMatch: UnitNameMatcher.Match? get() = detachmentMatches.firstNotNullOfOrNull { it }

        /** Detachment names (from the Warhammer Companion export) that could not be resolved to a
         *  real game-data entry. Empty when there were no detachment lines or they all resolved. */
        val unresolvedDetachments: List<String>
            get() = header.detachments.filterIndexed { i, _ -> detachmentMatches.getOrNull(i) == null }

        val matchedCount: Int get() = units.count { it.isMatched }
        val unmatchedUnits: List<ImportedUnit> get() = units.filterNot { it.isMatched }

        /** Units whose named enhancement could not be applied (see
         *  [ImportedUnit.hasUnresolvedEnhancement]). */
        val unresolvedEnhancements: List<ImportedUnit>
            get() = units.filter { it.hasUnresolvedEnhancement }
    }

    fun import(request: ImportRequest): ImportResult {
        val parsed = GwAppExportParser.parse(request.text)
        // Name precedence is the request's name, then the export title, then "Imported Roster"
        // when the title is blank. A non-null but empty request name still wins, since only null
        // falls through.
        val setup = RosterImportSupport.setUpForce(
            gameSystem = request.gameSystem,
            primaryCatalogue = request.primaryCatalogue,
            availableCatalogues = request.availableCatalogues,
            forceEntryId = request.forceEntryId,
            rosterName = request.rosterName ?: parsed.header.title.ifBlank { "Imported Roster" }
        )

        // Apply the force's named Detachments (resolved by name against the primary catalogue)
        // before units. Unresolved names surface via ImportResult.unresolvedDetachments.
        val detachmentMatches = DetachmentApplier.applyAll(
            parsed.header.detachments,
            setup,
            request.primaryCatalogue
        )

        // One ImportedUnit per parsed unit, in export order, including unmatched ones, so callers
        // can list what failed.
        val units = parsed.units.map { addUnit(it, setup, request.primaryCatalogue) }

        // Runs once, after the detachments and every unit have been added, so no selection is left
        // out of repricing. Moving it above the unit loop would leave the units unrepriced.
        RosterImportSupport.repriceAll(setup)

        return ImportResult(
            roster = setup.roster,
            force = setup.force,
            header = parsed.header,
            units = units,
            unrecognizedParagraphs = parsed.unrecognizedParagraphs,
            detachmentMatches = detachmentMatches
        )
    }

    private fun addUnit(
        parsedUnit: GwAppExportParser.ParsedGwUnit,
        setup: RosterImportSupport.Setup,
        catalogue: CatalogueVO
    ): ImportedUnit {
        val result = RosterImportSupport.matchAndConstruct(parsedUnit.name, setup, catalogue)
        // Apply the unit's named enhancement as a name-matched option pick; null when the unit
        // has no enhancement or could not be constructed.
        val enhancementMatch = if (result.unit != null && result.selection != null && parsedUnit.enhancement != null) {
            GwAppEnhancementApplier.apply(parsedUnit.enhancement, result.unit, result.selection, setup.resources, catalogue)
        } else {
            // A unit that names an enhancement but could not be constructed also lands here, so it
            // is reported in unresolvedEnhancements as well as in unmatchedUnits.
            null
        }
        return ImportedUnit(parsedUnit, result.match, result.selection, enhancementMatch)
    }
}
