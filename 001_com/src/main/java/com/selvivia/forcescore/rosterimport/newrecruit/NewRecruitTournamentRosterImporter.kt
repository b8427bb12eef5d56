package com.selvivia.forcescore.rosterimport.newrecruit

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.rosterimport.NewRecruitBannerHeader
import com.selvivia.forcescore.rosterimport.RosterImportSupport
import com.selvivia.forcescore.rosterimport.gwapp.UnitNameMatcher

/**
 * Orchestrator: parses the tournament-export text, matches each unit
 * name against [primaryCatalogue] and constructs each match into the
 * force via the shared [RosterImportSupport], then prices the list.
 */
object NewRecruitTournamentRosterImporter {

    /**
     * One imported unit. `match`/`selection` are null when the name couldn't be
     * mapped; the parsed unit is kept either way.
     */
    data class ImportedUnit(
        val parsed: NewRecruitTournamentExportParser.ParsedTournamentUnit,
        val match: UnitNameMatcher.Match?,
        val selection: SelectionVO?,
    ) {
        /**
         * Only a built selection counts as matched, so a unit with a name match but no selection
         * is still reported as unmatched.
         */
        val isMatched: Boolean get() = selection != null
    }

    data class ImportResult(
        val roster: RosterVO,
        val force: ForceVO,
        val header: NewRecruitBannerHeader.Banner,
        val units: List<ImportedUnit>,
        /** Lines the parser could not interpret (see
         *  [NewRecruitTournamentExportParser]). */
        val unrecognizedLines: List<String>,
    ) {
        /**
         * Both getters rescan `units` on every access instead of caching the result.
         */
        val matchedCount: Int get() = units.count { it.isMatched }
        val unmatchedUnits: List<ImportedUnit> get() = units.filterNot { it.isMatched }
        /** True when the banner states a unit count that differs from the
         *  number of parsed units. */
        val unitCountDisagreesWithBanner: Boolean
            get() = header.unitCount != null && header.unitCount != units.size
    }

    data class ImportRequest(
        val text: String,
        val gameSystem: GameSystemVO,
        val primaryCatalogue: CatalogueVO,
        val forceEntryId: String,
        val availableCatalogues: List<CatalogueVO> = emptyList(),
        /** Roster name; falls back to the banner's faction line. */
        val rosterName: String? = null,
    )

    fun import(request: ImportRequest): ImportResult {
        val parsed = NewRecruitTournamentExportParser.parse(request.text)
        val system = request.gameSystem
        val primary = request.primaryCatalogue

        /**
         * The roster name comes from the request first, then the banner's faction line, and
         * "Imported Roster" only when neither is present.
         */
        val setup = RosterImportSupport.setUpForce(
            gameSystem = system,
            primaryCatalogue = primary,
            availableCatalogues = request.availableCatalogues,
            forceEntryId = request.forceEntryId,
            rosterName = request.rosterName ?: parsed.header.faction ?: "Imported Roster",
        )

        /**
         * This yields exactly one entry per parsed unit, in parse order, and unmatched units are
         * kept rather than dropped.
         */
        val importedUnits = parsed.units.map { parsedUnit ->
            val result = RosterImportSupport.matchAndConstruct(
                name = parsedUnit.name,
                setup = setup,
                catalogue = primary,
            )
            ImportedUnit(parsedUnit, result.match, result.selection)
        }

        /**
         * Pricing runs once, after every unit has been built into the force, so it covers the
         * complete list rather than a partial one.
         */
        RosterImportSupport.repriceAll(setup)

        return ImportResult(
            roster = setup.roster,
            force = setup.force,
            header = parsed.header,
            units = importedUnits,
            unrecognizedLines = parsed.unrecognizedLines,
        )
    }
}
