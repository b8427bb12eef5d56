/*
 * Builds a roster force from a New Recruit Age of Sigmar 4 text export. import parses the text and
 * hands off to importParsed, which sets up the roster and force, applies the battle formation,
 * adds a child force for each regiment and matches that regiment's units into it, then reprices.
 * The result types pair each parsed piece with its match outcome, so callers can report unmatched
 * units and regiments that got no force.
 */
package com.selvivia.forcescore.rosterimport.newrecruit

import com.selvivia.bsparse.vo.ForceEntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.rosterimport.BattleFormationApplier
import com.selvivia.forcescore.rosterimport.RosterImportSupport
import com.selvivia.forcescore.rosterimport.gwapp.UnitNameMatcher

/** Imports a New Recruit Age of Sigmar 4 text export into a roster force. */
object NewRecruitAoS4RosterImporter {

    /**
     * Matched case-insensitively as a substring of force entry link names; the first link that
     * contains it becomes the target for every regiment's child force.
     */
    private const val DEFAULT_CHILD_FORCE_LINK_NAME = "Regiment"

    data class ImportRequest(
        val text: String,
        val gameSystem: GameSystemVO,
        val primaryCatalogue: CatalogueVO,
        val forceEntryId: String,
        val availableCatalogues: List<CatalogueVO> = emptyList(),
        val rosterName: String? = null)

    data class ImportedUnit(
        val parsed: NewRecruitAoS4ExportParser.ParsedAoS4Unit,
        val match: UnitNameMatcher.Match?,
        val selection: SelectionVO?) {
        /**
         * A unit counts as matched only when a selection was built, so a name match with a null
         * selection still lands in unmatchedUnits.
         */
        val isMatched get() = selection != null
    }

    data class ImportedRegiment(
        val parsed: NewRecruitAoS4ExportParser.ParsedAoS4Regiment,
        val force: ForceVO?,
        val units: List<ImportedUnit>)

    data class ImportResult(
        val roster: RosterVO,
        val force: ForceVO,
        val header: NewRecruitAoS4ExportParser.ParsedAoS4Header,
        val regiments: List<ImportedRegiment>,
        val unrecognizedLines: List<String>,
        val battleFormationMatch: UnitNameMatcher.Match? = null,
        val unresolvedRegimentTitles: List<String> = emptyList()) {
        /**
         * Recomputed on each access by flattening all regiments' units in order; matchedCount and
         * unmatchedUnits flatten again each time they are read.
         */
        val units get() = regiments.flatMap { it.units }
        val matchedCount get() = units.count { it.isMatched }
        val unmatchedUnits get() = units.filterNot { it.isMatched }
    }

    fun import(request: ImportRequest): ImportResult =
        importParsed(NewRecruitAoS4ExportParser.parse(request.text), request)

    fun importParsed(
        parsed: NewRecruitAoS4ExportParser.ParsedAoS4Roster,
        request: ImportRequest
    ): ImportResult {

        // A list named "Unnamed list" in any letter case is dropped, so the name falls back to
        // sub-faction, then faction, then "Imported Roster"; a rosterName in the request overrides
        // all of these.
        val listName = parsed.header.listName?.takeUnless { it.equals("Unnamed list", true) }
        val setup = RosterImportSupport.setUpForce(
            gameSystem = request.gameSystem,
            primaryCatalogue = request.primaryCatalogue,
            availableCatalogues = request.availableCatalogues,
            forceEntryId = request.forceEntryId,
            rosterName = request.rosterName ?: listName ?: parsed.header.subFaction
                ?: parsed.header.faction ?: "Imported Roster")

        val battleFormationMatch = BattleFormationApplier.apply(
            parsed.header.battleFormation, setup, request.primaryCatalogue)

        val unresolved = mutableListOf<String>()
        val importedRegiments = parsed.regiments.map { regiment ->
            val link = setup.forceEntry.forceEntryLinks
                ?.firstOrNull { it.name.contains(DEFAULT_CHILD_FORCE_LINK_NAME, ignoreCase = true) }
            val child = link?.let {
                RosterImportSupport.addChildForce(
                    setup.force, it.targetId, setup, request.primaryCatalogue)
            }
            // When no link matches or addChildForce returns null, the regiment title is recorded
            // and none of its units is matched, each getting a null match and selection.
            if (child == null) unresolved += regiment.title

            val importedUnits = regiment.units.map { unit ->
                if (child == null) {
                    ImportedUnit(unit, null, null)
                } else {
                    val result = RosterImportSupport.matchAndConstruct(
                        name = unit.name,
                        setup = setup,
                        catalogue = request.primaryCatalogue,
                        targetForce = child)
                    ImportedUnit(unit, result.match, result.selection)
                }
            }
            ImportedRegiment(regiment, child, importedUnits)
        }

        // Repricing runs only after every unit is added: the parent force first, then each child
        // force once, with duplicates removed by id.
        RosterImportSupport.repriceAll(setup, setup.force)
        importedRegiments.mapNotNull { it.force }.distinctBy { it.id }
            .forEach { RosterImportSupport.repriceAll(setup, it) }

        return ImportResult(
            roster = setup.roster,
            force = setup.force,
            header = parsed.header,
            regiments = importedRegiments,
            unrecognizedLines = parsed.unrecognizedLines,
            battleFormationMatch = battleFormationMatch,
            unresolvedRegimentTitles = unresolved)
    }
}
