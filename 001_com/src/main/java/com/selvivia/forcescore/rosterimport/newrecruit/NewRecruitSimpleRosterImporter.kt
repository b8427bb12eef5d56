package com.selvivia.forcescore.rosterimport.newrecruit

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.rosterimport.BattleFormationApplier
import com.selvivia.forcescore.rosterimport.DetachmentApplier
import com.selvivia.forcescore.rosterimport.ForceDispositionApplier
import com.selvivia.forcescore.rosterimport.RosterImportSupport
import com.selvivia.forcescore.rosterimport.gwapp.UnitNameMatcher

/**
 * Imports a NewRecruit Simple export into an unsaved `RosterVO`.
 *
 * It applies the header's detachments, Force Disposition and Battle Formation, and hosts each
 * `Regiment` group header as a child `Force` under the primary force when a force-entry link of the
 * same name exists. Each unit is then matched and placed ([RosterImportSupport.matchAndConstruct]),
 * either in its regiment's child force or in the primary force. Units under a regiment header that
 * found no link stay unmatched. When a unit fails to match and the export has no regiment headers,
 * a fallback child force (the `Regiment` link, else the first link) is opened and the unit is
 * matched against it. Finally every force is repriced and an [ImportResult] is returned.
 */
object NewRecruitSimpleRosterImporter {

    /**
     * A single Simple-roster import.
     *
     * @property text Raw pasted Simple export text.
     * @property gameSystem The target game system.
     * @property primaryCatalogue The faction catalogue selected for the import.
     * @property forceEntryId Force-entry id of the primary force.
     * @property availableCatalogues Faction catalogues considered when setting up the force.
     * @property rosterName The roster's display name; when null, the export's list name, then its
     *   faction, then "Imported Roster" is used.
     */
    data class ImportRequest(
        val text: String,
        val gameSystem: GameSystemVO,
        val primaryCatalogue: CatalogueVO,
        val forceEntryId: String,
        val availableCatalogues: List<CatalogueVO> = emptyList(),
        val rosterName: String? = null
    )

    /**
     * One parsed unit plus its resolved catalogue entry (and placed [selection], when matched).
     * Units under an unhosted regiment header have `match == null` / `selection == null`.
     */
    data class ImportedUnit(
        val parsed: NewRecruitSimpleExportParser.ParsedSimpleUnit,
        val match: UnitNameMatcher.Match?,
        val selection: SelectionVO?
    ) {
        /** True when a selection was placed for this unit. */
        val isMatched: Boolean get() = selection != null
    }

    /** The result of an import: the built (unsaved) roster, the header, and per-unit match status. */
    data class ImportResult(
        val roster: RosterVO,
        val force: ForceVO,
        val header: NewRecruitSimpleExportParser.ParsedSimpleHeader,
        val units: List<ImportedUnit>,
        /** Lines that were neither a header field nor a unit entry. */
        val unrecognizedLines: List<String>,
        /** One match (or null) per `header.detachments` entry. */
        val detachmentMatches: List<UnitNameMatcher.Match?> = emptyList(),
        val forceDispositionMatch: UnitNameMatcher.Match? = null,
        val battleFormationMatch: UnitNameMatcher.Match? = null,
        /** `Regiment` group headers that matched no force-entry link. */
        val unresolvedRegimentTitles: List<String> = emptyList()
    ) {
        /** The first non-null detachment match (or null). */
        val detachmentMatch: UnitNameMatcher.Match? get() = detachmentMatches.firstNotNullOfOrNull { it }
        /** Detachment lines that have no match. */
        val unresolvedDetachments: List<String>
            get() = header.detachments.filterIndexed { index, _ -> detachmentMatches.getOrNull(index) == null }
        /**
         * This counts placed selections. A unit with a non-null match but no selection counts as
         * unmatched.
         */
        val matchedCount: Int get() = units.count { it.isMatched }
        val unmatchedUnits: List<ImportedUnit> get() = units.filterNot { it.isMatched }
    }

    /** Parses [request] and builds an unsaved roster. */
    fun import(request: ImportRequest): ImportResult {
        val parsed = NewRecruitSimpleExportParser.parse(request.text)
        // A list name of "Unnamed list", in any case, counts as absent. The roster name then falls
        // through to the faction.
        val fallbackName = parsed.header.listName?.takeIf { !it.equals("Unnamed list", true) }

        // The force is set up before the detachment, disposition and formation appliers run,
        // because they all write into this setup.
        val setup = RosterImportSupport.setUpForce(
            gameSystem = request.gameSystem,
            primaryCatalogue = request.primaryCatalogue,
            availableCatalogues = request.availableCatalogues,
            forceEntryId = request.forceEntryId,
            rosterName = request.rosterName ?: fallbackName ?: parsed.header.faction ?: "Imported Roster"
        )

        // Every detachment line, matched against the primary catalogue.
        val detachmentMatches = DetachmentApplier.applyAll(
            parsed.header.detachments, setup, request.primaryCatalogue
        )
        val forceDispositionMatch =
            ForceDispositionApplier.apply(parsed.header.forceDisposition, setup, request.primaryCatalogue)
        val battleFormationMatch =
            BattleFormationApplier.apply(parsed.header.battleFormation, setup, request.primaryCatalogue)

        // Regiment group headers: each title is matched by name to a force-entry link and hosted as a
        // child force, keyed by its 1-based header index.
        val regimentForces = LinkedHashMap<Int, ForceVO>()
        var unresolvedRegimentTitles = emptyList<String>()
        run {
            val unresolved = ArrayList<String>()
            // Each title creates its own child force, even if the same title appears twice. The
            // link is the first one whose name matches, ignoring case.
            for ((index, title) in parsed.regimentTitles.withIndex()) {
                val link = setup.forceEntry.forceEntryLinks
                    ?.firstOrNull { it.name.equals(title, true) }
                val child = link?.let {
                    RosterImportSupport.addChildForce(setup.force, it.targetId, setup, request.primaryCatalogue)
                }
                // Keys are 1-based, so the first regiment title is stored under key 1 and the
                // second under key 2. A unit's regimentIndex is looked up directly against these
                // keys.
                if (child != null) regimentForces[index + 1] = child else unresolved.add(title)
            }
            unresolvedRegimentTitles = unresolved
        }

        // Fallback host: the `Regiment` force-entry link (else the first link), created at most once,
        // on first request.
        var fallbackRegimentForce: ForceVO? = null
        // This flag is kept apart from the force itself so that a failed creation (no links, or
        // addChildForce returning null) is not retried for every later unmatched unit. The
        // fallback child force is therefore added at most once per import.
        var fallbackRegimentAttempted = false
        fun fallbackRegimentForceOrNull(): ForceVO? {
            if (!fallbackRegimentAttempted) {
                fallbackRegimentAttempted = true
                val link = setup.forceEntry.forceEntryLinks?.let { links ->
                    links.firstOrNull { it.name.equals("Regiment", true) } ?: links.firstOrNull()
                }
                fallbackRegimentForce = link?.let {
                    RosterImportSupport.addChildForce(setup.force, it.targetId, setup, request.primaryCatalogue)
                }
            }
            return fallbackRegimentForce
        }

        val imported = parsed.units.map { unit ->
            val explicitRegiment = unit.regimentIndex?.let { regimentForces[it] }
            // A unit lands here when its regimentIndex has no entry in regimentForces. That covers
            // titles listed in unresolvedRegimentTitles and any index with no matching header.
            if (unit.regimentIndex != null && explicitRegiment == null) {
                // The unit's regiment header found no link to host it; leave the unit unmatched.
                ImportedUnit(parsed = unit, match = null, selection = null)
            } else {
                // Match against the unit's regiment force, or the primary force; if that misses and the
                // export has no regiment headers, retry against the fallback host.
                val host = explicitRegiment ?: setup.force
                // If the fallback attempt runs, its result replaces this one. The reported match
                // then comes from the fallback host, even when it is null.
                var result = RosterImportSupport.matchAndConstruct(unit.name, setup, request.primaryCatalogue, host)
                // The fallback retry runs only when the export has no regiment headers at all. If
                // any header exists, a unit that misses on the primary force stays unmatched
                // rather than being moved into a guessed regiment.
                if (result.selection == null && explicitRegiment == null && parsed.regimentTitles.isEmpty()) {
                    // When no fallback host can be created, the first miss is kept as the unit's
                    // result.
                    fallbackRegimentForceOrNull()?.let { fallback ->
                        result = RosterImportSupport.matchAndConstruct(unit.name, setup, request.primaryCatalogue, fallback)
                    }
                }
                ImportedUnit(parsed = unit, match = result.match, selection = result.selection)
            }
        }

        // Reprice the primary force and every child force.
        RosterImportSupport.repriceAll(setup, setup.force)
        regimentForces.values.forEach { RosterImportSupport.repriceAll(setup, it) }
        // The fallback force is not in regimentForces, so it is repriced separately, and only if
        // it was actually created.
        fallbackRegimentForce?.let { RosterImportSupport.repriceAll(setup, it) }

        return ImportResult(
            roster = setup.roster,
            force = setup.force,
            header = parsed.header,
            units = imported,
            unrecognizedLines = parsed.unrecognizedLines,
            detachmentMatches = detachmentMatches,
            forceDispositionMatch = forceDispositionMatch,
            battleFormationMatch = battleFormationMatch,
            unresolvedRegimentTitles = unresolvedRegimentTitles
        )
    }
}
