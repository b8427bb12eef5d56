package com.selvivia.forcescore.rosterimport

import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForceFactory
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.rosterimport.gwapp.UnitNameMatcher
import com.selvivia.forcescore.usecases.GetAvailableUnitsUseCase
import com.selvivia.forcescore.usecases.ProcessCatalogueLinksUseCase
import com.selvivia.forcescore.utils.RosterConstructor
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.utils.UnitCostModifierEvaluator
import com.selvivia.forcescore.viewmodels.AvailableUnit

/**
 * Helpers an importer uses to build a roster without a UI: resolve the
 * import's force entry against a game system + catalogue, then match
 * recognized unit names to constructed selections, reusing
 * [GetAvailableUnitsUseCase], [UnitNameMatcher], and [SelectionConstructor].
 *
 * [matchAndConstruct] and [repriceAll] work on a caller-chosen [ForceVO];
 * [addChildForce] adds a subforce under a parent so a caller can pass that
 * subforce as the target.
 */
object RosterImportSupport {

    /**
     * The per-roster resources and roster skeleton an importer works against.
     */
    data class Setup(
        val resources: RosterEditingResources,
        val roster: RosterVO,
        /** The single force [setUpForce] created from the import's forceEntryId. */
        val force: ForceVO,
        val forceEntry: ForceEntryVO
    )

    /**
     * Each field is null independently. match is null when no name is close enough, unit is null
     * when no available unit carries the matched name, and selection is null when nothing was
     * constructed.
     */
    data class MatchResult(
        val match: UnitNameMatcher.Match?,
        val unit: AvailableUnit?,
        val selection: SelectionVO?
    )

    /**
     * Load catalogue links, build the roster skeleton, and create the one
     * force from [forceEntryId]. Throws [IllegalStateException] when
     * [forceEntryId] does not resolve to a force entry in [gameSystem].
     */
    fun setUpForce(
        gameSystem: GameSystemVO,
        primaryCatalogue: CatalogueVO,
        availableCatalogues: List<CatalogueVO>,
        forceEntryId: String,
        rosterName: String
    ): Setup {
        val resources = RosterEditingResources().apply {
            this.gameSystem = gameSystem
            this.catalogue = primaryCatalogue
        }
        /**
         * Catalogue links are processed only when other catalogues are supplied; otherwise
         * resources keep just the primary catalogue.
         */
        if (availableCatalogues.isNotEmpty()) {
            ProcessCatalogueLinksUseCase().execute(primaryCatalogue, availableCatalogues, resources)
        }

        val roster = RosterConstructor.construct(rosterName, gameSystem)
        /**
         * This throws IllegalStateException after the roster skeleton is already built, so a bad
         * id yields no Setup at all.
         */
        val forceEntry = findForceEntryRecursive(gameSystem.forceEntries, forceEntryId)
            ?: error("RosterImportSupport: no force entry with id '$forceEntryId' in game system '${gameSystem.name}'")
        val force = ForceFactory.createForceWithResources(
            forceEntry,
            resources,
            primaryCatalogue,
            roster
        )
        /**
         * If roster.forces is null the force is not attached to the roster, yet it is still
         * returned in Setup.
         */
        roster.forces?.add(force)

        return Setup(resources, roster, force, forceEntry)
    }

    /**
     * Construct a unit from a recognized name: fuzzy-match it against the
     * units [GetAvailableUnitsUseCase] offers for [targetForce], build a
     * selection via [SelectionConstructor.construct] (the entry-link path
     * when the matched unit has a non-empty link target), and add the
     * constructed selection to [targetForce]'s selections on a hit.
     *
     * [targetForce] defaults to [Setup.force]; pass a child force from
     * [addChildForce] to construct a unit into that subforce.
     */
    fun matchAndConstruct(
        name: String,
        setup: Setup,
        catalogue: CatalogueVO,
        targetForce: ForceVO = setup.force
    ): MatchResult {
        val available = GetAvailableUnitsUseCase().execute(
            targetForce,
            setup.resources,
            setup.roster
        )
        val match = UnitNameMatcher.bestMatch(
            name,
            available.map { it.selectionEntry.name }
        )
        // When several available units share the matched name, the first one in the list wins.
        val unit = match?.let { m -> available.firstOrNull { it.selectionEntry.name == m.matchedName } }
        val constructed = unit?.let {
            construct(it, setup, catalogue, targetForce)
        }
        // The caller adds the constructed selection to the target force.
        constructed?.let { targetForce.selections?.add(it) }
        return MatchResult(match, unit, constructed)
    }

    private fun construct(
        unit: AvailableUnit,
        setup: Setup,
        catalogue: CatalogueVO,
        targetForce: ForceVO
    ): SelectionVO? {
        // This takes a snapshot copy so the constructor sees the selections as they were before
        // this unit is added.
        val currentSelections = targetForce.selections?.toList() ?: emptyList()
        val targetForceEntry = forceEntryFor(targetForce, setup)
        // An empty link target means the unit is a direct selection entry, so the entry-link path
        // is skipped.
        return if (unit.entryLink.targetId.isNotEmpty()) {
            SelectionConstructor.construct(
                link = unit.entryLink,
                resources = setup.resources,
                entry = unit.selectionEntry,
                from = catalogue,
                linked = setup.resources.linked,
                forceEntry = targetForceEntry,
                forceSelections = currentSelections
            )
        } else {
            SelectionConstructor.construct(
                entry = unit.selectionEntry,
                resources = setup.resources,
                from = catalogue,
                linked = setup.resources.linked,
                forceEntry = targetForceEntry
            )
        }
    }

    /**
     * Resolve [targetForce] back to its [ForceEntryVO]: the root
     * [Setup.force] maps directly, and any other force is looked up in the
     * game system's force-entry tree by its `entryId`. Falls back to the root
     * entry when the lookup fails.
     */
    private fun forceEntryFor(targetForce: ForceVO, setup: Setup): ForceEntryVO {
        // The check uses identity, not equality: only the exact root force instance maps straight
        // to the root entry.
        if (targetForce === setup.force) return setup.forceEntry
        // With no game system there is no tree to search, so the root entry is used.
        val gameSystem = setup.resources.gameSystem ?: return setup.forceEntry
        return findForceEntryRecursive(gameSystem.forceEntries, targetForce.entryId)
            ?: setup.forceEntry
    }

    /**
     * Run [UnitCostModifierEvaluator.repriceAll] over [targetForce]'s
     * selections in one pass.
     */
    fun repriceAll(setup: Setup, targetForce: ForceVO = setup.force) {
        // When the force has no selection list, repricing runs over a fresh empty list that is not
        // stored back on the force.
        val selections = targetForce.selections ?: ArrayList()
        // The resolver looks up only the last "::" segment of an entryId, so "a::b::c" resolves by
        // "c". Shared entries take precedence over root entries.
        selections.let { siblings ->
            UnitCostModifierEvaluator.repriceAll(
                siblingSelections = siblings,
                rootSelectionEntryLinks = setup.resources.rootSelectionEntryLinks,
                primaryCatalogueId = setup.resources.catalogue?.id,
                forceEntryId = targetForce.entryId,
                resources = setup.resources,
                resolveUnitEntry = { selection ->
                    val leaf = selection.entryId.substringAfterLast("::")
                    setup.resources.sharedSelectionEntries[leaf]
                        ?: setup.resources.rootSelectionEntries[leaf]
                }
            )
        }
    }

    /**
     * Add a subforce under [parentForce], constructed from [childForceEntryId].
     * Returns the created child, or null if [childForceEntryId] doesn't resolve.
     */
    fun addChildForce(
        parentForce: ForceVO,
        childForceEntryId: String,
        setup: Setup,
        catalogue: CatalogueVO
    ): ForceVO? {
        val gameSystem = setup.resources.gameSystem ?: return null
        val childEntry = findForceEntryRecursive(gameSystem.forceEntries, childForceEntryId)
            ?: return null
        val child = ForceFactory.createForceWithResources(
            childEntry,
            setup.resources,
            catalogue,
            setup.roster
        )
        (parentForce.forces ?: ArrayList<ForceVO>().also { parentForce.forces = it }).add(child)
        return child
    }

    /**
     * This is a depth-first, pre-order search where the first entry with a matching id wins. A
     * parent is checked before its children.
     */
    private fun findForceEntryRecursive(
        entries: java.util.ArrayList<ForceEntryVO>?,
        id: String
    ): ForceEntryVO? {
        // The return inside forEach is non-local and exits this function on the first hit.
        entries?.forEach { entry ->
            if (entry.id == id) return entry
            entry.forceEntries?.let { children ->
                findForceEntryRecursive(java.util.ArrayList(children.toList()), id)
                    ?.let { return it }
            }
        }
        return null
    }
}
