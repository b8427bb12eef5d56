/*
 * Classifies roster export text with RosterExportFormatDetector.detect and passes the same text,
 * game system, primary catalogue, force entry id, catalogue list and optional roster name to one
 * of seven importer objects. Each importer's output is wrapped in its own RouteResult variant.
 * summarize then reduces any variant to an ImportSummary, so a caller runs route first and
 * summarize on its return value. Several detected formats share one importer. Nothing is kept
 * between calls, and UNKNOWN text throws instead of producing a variant.
 */
package com.selvivia.forcescore.rosterimport

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.rosterimport.aosapp.AosAppRosterImporter
import com.selvivia.forcescore.rosterimport.gwapp.GwAppRosterImporter
import com.selvivia.forcescore.rosterimport.listforge.ListForgeShortRosterImporter
import com.selvivia.forcescore.rosterimport.listforge.ListForgeSimpleRosterImporter
import com.selvivia.forcescore.rosterimport.newrecruit.NewRecruitAoS4RosterImporter
import com.selvivia.forcescore.rosterimport.newrecruit.NewRecruitSimpleRosterImporter
import com.selvivia.forcescore.rosterimport.newrecruit.NewRecruitTournamentRosterImporter

/**
 * Parse-level format router for roster exports.
 *
 * Pure logic only — [RosterExportFormatDetector.detect] picks the format, then
 * [route] hands off to that format's importer. The caller resolves the
 * `gameSystem`/`primaryCatalogue` beforehand and passes them in.
 */
object RosterExportRouter {

    /**
     * Everything [route] needs to pick a format *and then* produce that
     * format's import result. [availableCatalogues] and [rosterName] are
     * forwarded verbatim to whichever importer is chosen.
     */
    data class RouteRequest(
        val text: String,
        val gameSystem: GameSystemVO,
        val primaryCatalogue: CatalogueVO,
        val forceEntryId: String,
        val availableCatalogues: List<CatalogueVO> = emptyList(),
        val rosterName: String? = null,
    )

    /**
     * Narrowed wrapper per importer rather than erasing them all to a common
     * supertype, so a caller knows which concrete result type it is holding;
     * [summarize] is here for callers that don't care about the difference.
     */
    sealed interface RouteResult {
        /**
         * Four detected formats end up in this variant, and the detected format itself is not
         * stored, so holding a GwApp does not tell a caller which of GW_APP, NEWRECRUIT_GW_STYLE,
         * LISTFORGE_DETAILED or LISTFORGE_WTC matched.
         */
        data class GwApp(val result: GwAppRosterImporter.ImportResult) : RouteResult
        /**
         * Only LISTFORGE_SHORT produces this variant, and summarize counts its matches differently
         * from every other branch.
         */
        data class ListForgeShort(val result: ListForgeShortRosterImporter.ImportResult) : RouteResult
        data class NewRecruitTournament(val result: NewRecruitTournamentRosterImporter.ImportResult) : RouteResult
        data class NewRecruitSimple(val result: NewRecruitSimpleRosterImporter.ImportResult) : RouteResult
        data class ListForgeSimple(val result: ListForgeSimpleRosterImporter.ImportResult) : RouteResult
        data class NewRecruitAoS4(val result: NewRecruitAoS4RosterImporter.ImportResult) : RouteResult
        /**
         * Holds the same payload type as NewRecruitAoS4, filled from AosAppRosterImporter.import;
         * the separate variant is the only record that GW_AOS_APP was detected rather than
         * NEWRECRUIT_AOS4.
         */
        data class AosApp(val result: NewRecruitAoS4RosterImporter.ImportResult) : RouteResult
    }

    /**
     * The facts a caller wants at a glance, regardless of which importer
     * produced a [RouteResult]: how many units matched out of the total, and
     * the names of the units that did not match.
     */
    data class ImportSummary(
        val roster: RosterVO,
        val force: ForceVO,
        val matchedCount: Int,
        val totalCount: Int,
        val unmatchedNames: List<String>,
    )

    /**
     * One-call entry point: detect, then run the matching importer. Stateless
     * — nothing is cached between calls.
     *
     * Throws [IllegalArgumentException] for [RosterExportFormat.UNKNOWN] text.
     */
    @Throws(Exception::class)
    fun route(request: RouteRequest): RouteResult {
        /**
         * Detection runs once, and the unchanged text is handed to the chosen importer. Because
         * this when is used as an expression over the enum and has no else branch, a new
         * RosterExportFormat constant will not compile until it is given a branch here.
         */
        return when (RosterExportFormatDetector.detect(request.text)) {
            // All four formats build the same GwAppRosterImporter.ImportRequest, so they differ
            // only in detection and reach one import path.
            RosterExportFormat.GW_APP,
            RosterExportFormat.NEWRECRUIT_GW_STYLE,
            RosterExportFormat.LISTFORGE_DETAILED,
            RosterExportFormat.LISTFORGE_WTC -> RouteResult.GwApp(
                GwAppRosterImporter.import(
                    GwAppRosterImporter.ImportRequest(
                        text = request.text,
                        gameSystem = request.gameSystem,
                        primaryCatalogue = request.primaryCatalogue,
                        forceEntryId = request.forceEntryId,
                        availableCatalogues = request.availableCatalogues,
                        rosterName = request.rosterName,
                    )
                )
            )
            // The only format routed to the short ListForge importer; NEWRECRUIT_SHORT goes to the
            // tournament importer instead.
            RosterExportFormat.LISTFORGE_SHORT -> RouteResult.ListForgeShort(
                ListForgeShortRosterImporter.import(
                    ListForgeShortRosterImporter.ImportRequest(
                        text = request.text,
                        gameSystem = request.gameSystem,
                        primaryCatalogue = request.primaryCatalogue,
                        forceEntryId = request.forceEntryId,
                        availableCatalogues = request.availableCatalogues,
                        rosterName = request.rosterName,
                    )
                )
            )
            // NEWRECRUIT_SHORT shares the tournament importer and variant, so its results cannot
            // be told apart from NEWRECRUIT_TOURNAMENT ones after routing.
            RosterExportFormat.NEWRECRUIT_TOURNAMENT,
            RosterExportFormat.NEWRECRUIT_SHORT -> RouteResult.NewRecruitTournament(
                NewRecruitTournamentRosterImporter.import(
                    NewRecruitTournamentRosterImporter.ImportRequest(
                        text = request.text,
                        gameSystem = request.gameSystem,
                        primaryCatalogue = request.primaryCatalogue,
                        forceEntryId = request.forceEntryId,
                        availableCatalogues = request.availableCatalogues,
                        rosterName = request.rosterName,
                    )
                )
            )
            // NEWRECRUIT_NR is grouped with NEWRECRUIT_SIMPLE and yields a NewRecruitSimple
            // result.
            RosterExportFormat.NEWRECRUIT_SIMPLE,
            RosterExportFormat.NEWRECRUIT_NR -> RouteResult.NewRecruitSimple(
                NewRecruitSimpleRosterImporter.import(
                    NewRecruitSimpleRosterImporter.ImportRequest(
                        text = request.text,
                        gameSystem = request.gameSystem,
                        primaryCatalogue = request.primaryCatalogue,
                        forceEntryId = request.forceEntryId,
                        availableCatalogues = request.availableCatalogues,
                        rosterName = request.rosterName,
                    )
                )
            )
            // Kept apart from LISTFORGE_SHORT, which has its own importer and variant.
            RosterExportFormat.LISTFORGE_SIMPLE -> RouteResult.ListForgeSimple(
                ListForgeSimpleRosterImporter.import(
                    ListForgeSimpleRosterImporter.ImportRequest(
                        text = request.text,
                        gameSystem = request.gameSystem,
                        primaryCatalogue = request.primaryCatalogue,
                        forceEntryId = request.forceEntryId,
                        availableCatalogues = request.availableCatalogues,
                        rosterName = request.rosterName,
                    )
                )
            )
            // Uses the same request type as the GW_AOS_APP branch below but calls
            // NewRecruitAoS4RosterImporter and wraps the result as NewRecruitAoS4.
            RosterExportFormat.NEWRECRUIT_AOS4 -> RouteResult.NewRecruitAoS4(
                NewRecruitAoS4RosterImporter.import(
                    NewRecruitAoS4RosterImporter.ImportRequest(
                        text = request.text,
                        gameSystem = request.gameSystem,
                        primaryCatalogue = request.primaryCatalogue,
                        forceEntryId = request.forceEntryId,
                        availableCatalogues = request.availableCatalogues,
                        rosterName = request.rosterName,
                    )
                )
            )
            // The AoS app importer takes the NewRecruit AoS4 request type.
            RosterExportFormat.GW_AOS_APP -> RouteResult.AosApp(
                AosAppRosterImporter.import(
                    NewRecruitAoS4RosterImporter.ImportRequest(
                        text = request.text,
                        gameSystem = request.gameSystem,
                        primaryCatalogue = request.primaryCatalogue,
                        forceEntryId = request.forceEntryId,
                        availableCatalogues = request.availableCatalogues,
                        rosterName = request.rosterName,
                    )
                )
            )
            // The exception propagates out of route and is not wrapped in a RouteResult, so
            // callers must catch it alongside any exception thrown by the importers, which
            // @Throws(Exception::class) declares.
            RosterExportFormat.UNKNOWN -> throw IllegalArgumentException(
                "RosterExportRouter: text matched no known export format \u2014 see RosterExportFormat's class doc."
            )
        }
    }

    /**
     * Folds any result variant into the single shape a caller without a
     * reason to care *which* variant it is actually needs.
     */
    fun summarize(result: RouteResult): ImportSummary = when (result) {
        is RouteResult.GwApp -> {
            // In every branch totalCount is units.size and unmatchedNames are the parsed names of
            // unmatchedUnits, so a name that appears twice among unmatched units appears twice in
            // the list.
            val imported = result.result
            // matchedCount is taken as the importer reports it, not recounted from units.
            ImportSummary(
                roster = imported.roster,
                force = imported.force,
                matchedCount = imported.matchedCount,
                totalCount = imported.units.size,
                unmatchedNames = imported.unmatchedUnits.map { it.parsed.name },
            )
        }
        is RouteResult.ListForgeShort -> {
            // This is the one branch that derives matchedCount here. For example, with three units
            // of which two have allMatched true, the summary has matchedCount 2 and totalCount 3.
            val imported = result.result
            // A unit counts as matched only if its allMatched flag is true; a partly matched unit
            // is left out of matchedCount.
            ImportSummary(
                roster = imported.roster,
                force = imported.force,
                matchedCount = imported.units.count { it.allMatched },
                totalCount = imported.units.size,
                unmatchedNames = imported.unmatchedUnits.map { it.parsed.name },
            )
        }
        is RouteResult.NewRecruitTournament -> {
            // Covers both NEWRECRUIT_TOURNAMENT and NEWRECRUIT_SHORT input, because route wraps
            // both as this variant.
            val imported = result.result
            ImportSummary(
                roster = imported.roster,
                force = imported.force,
                matchedCount = imported.matchedCount,
                totalCount = imported.units.size,
                unmatchedNames = imported.unmatchedUnits.map { it.parsed.name },
            )
        }
        is RouteResult.NewRecruitSimple -> {
            // Covers both NEWRECRUIT_SIMPLE and NEWRECRUIT_NR input.
            val imported = result.result
            ImportSummary(
                roster = imported.roster,
                force = imported.force,
                matchedCount = imported.matchedCount,
                totalCount = imported.units.size,
                unmatchedNames = imported.unmatchedUnits.map { it.parsed.name },
            )
        }
        is RouteResult.ListForgeSimple -> {
            // Uses the importer's own matchedCount, unlike the ListForgeShort branch above.
            val imported = result.result
            ImportSummary(
                roster = imported.roster,
                force = imported.force,
                matchedCount = imported.matchedCount,
                totalCount = imported.units.size,
                unmatchedNames = imported.unmatchedUnits.map { it.parsed.name },
            )
        }
        is RouteResult.NewRecruitAoS4 -> {
            // Identical in shape to the AosApp branch, because both variants hold a
            // NewRecruitAoS4RosterImporter.ImportResult.
            val imported = result.result
            ImportSummary(
                roster = imported.roster,
                force = imported.force,
                matchedCount = imported.matchedCount,
                totalCount = imported.units.size,
                unmatchedNames = imported.unmatchedUnits.map { it.parsed.name },
            )
        }
        is RouteResult.AosApp -> {
            // The summary carries no trace of the variant, so after summarize an AosApp result
            // looks the same as a NewRecruitAoS4 one.
            val imported = result.result
            ImportSummary(
                roster = imported.roster,
                force = imported.force,
                matchedCount = imported.matchedCount,
                totalCount = imported.units.size,
                unmatchedNames = imported.unmatchedUnits.map { it.parsed.name },
            )
        }
    }
}
