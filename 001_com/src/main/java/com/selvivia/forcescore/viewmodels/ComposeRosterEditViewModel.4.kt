package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.CatalogueNameVariations
import com.selvivia.forcescore.helpers.ChildForceHelper
import com.selvivia.forcescore.helpers.ForceFactory
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.ModifierEvaluator
import com.selvivia.forcescore.usecases.GetAvailableUnitsUseCase
import com.selvivia.forcescore.utils.RosterEditingResourcesInterface
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.launch

open class ComposeRosterEditViewModel : ViewModel() {

    // State
    private var roster: RosterVO? = null
    private val selections = mutableMapOf<String, List<SelectionVO>>()
    private var gameSystem: Any? = null

    // Use cases
    private val getAvailableUnitsUseCase = GetAvailableUnitsUseCase()

    // Public API
    open fun loadResourcesForForce(force: ForceVO): RosterEditingResources? = null

    /**
     * Helper to get the ForceEntryVO for a force from the appropriate source object.
     * Searches: Catalogue > GameSystem.
     */
    protected fun getForceEntryForForce(force: ForceVO, resources: RosterEditingResources): ForceEntryVO? {
        val entryId = force.entryId

        // 1. Search for match in the resources catalogue forceEntries
        val catalogue = resources.catalogue
        // The catalogue wins over the game system; only when it has no match does the search fall
        // through. The entries are copied into an ArrayList to fit the recursive helper's
        // parameter type.
        catalogue?.forceEntries?.let { entries ->
            findForceEntryByIdRecursive(ArrayList(entries), entryId)?.let { return it }
        }

        // 2. Search GameSystem, falling back to the view model's own game system
        val gs = resources.gameSystem ?: gameSystem as? GameSystemVO
        // Returns whatever the game system search finds, including null, so there is no further
        // fallback. If gameSystem is not a GameSystemVO, the cast yields null and this step is
        // skipped.
        gs?.forceEntries?.let { return findForceEntryByIdRecursive(it, entryId) }

        return null
    }

    /**
     * Recursively searches for a force entry by ID within nested structure (using ArrayList)
     */
    private fun findForceEntryByIdRecursive(forceEntries: ArrayList<ForceEntryVO>?, targetId: String?): ForceEntryVO? {
        if (forceEntries == null) return null
        
        // Depth-first, pre-order: an entry is checked before its children, and the first match
        // wins, so duplicate ids resolve to the earliest one.
        for (entry in forceEntries) {
            // A null targetId matches the first entry whose id is also null.
            if (entry.id == targetId) {
                return entry
            }
            // Recursively search in child force entries
            val found = findForceEntryByIdInArray(entry.forceEntries, targetId)
            if (found != null) {
                return found
            }
        }
        
        return null
    }
    
    /**
     * Recursively searches for a force entry by ID within nested arrays (for catalogue structures)
     */
    private fun findForceEntryByIdInArray(forceEntries: Array<ForceEntryVO>?, targetId: String?): ForceEntryVO? {
        if (forceEntries == null) return null
        
        for (entry in forceEntries) {
            if (entry.id == targetId) {
                return entry
            }
            // Recursively search in child force entries
            val found = findForceEntryByIdInArray(entry.forceEntries, targetId)
            if (found != null) {
                return found
            }
        }
        
        return null
    }

    /**
     * Returns the label for this force's child forces section.
     * Uses childForcesLabel when present, otherwise falls back to "Forces".
     */
    fun getChildForcesLabel(force: ForceVO): String? {
        // Null means there is no child forces section: resources missing, entry not found, or
        // child forces not supported.
        val resources = getOrLoadResourcesForForce(force) ?: return null
        val forceEntry = getForceEntryForForce(force, resources) ?: return null
        val childForceHelper = ChildForceHelper(resources)

        if (!childForceHelper.supportsChildForces(forceEntry)) {
            return null
        }

        return forceEntry.childForcesLabel ?: "Forces"
    }

    /**
     * Computes which child forces can be added to this force,
     * considering modifier conditions.
     */
    fun getAvailableChildForces(force: ForceVO): List<ChildForceHelper.ChildForceOption> {
        val resources = getOrLoadResourcesForForce(force) ?: return emptyList()
        val forceEntry = getForceEntryForForce(force, resources) ?: return emptyList()
        val childForceHelper = ChildForceHelper(resources)

        if (!childForceHelper.supportsChildForces(forceEntry)) {
            return emptyList()
        }

        // Modifier conditions are evaluated against the current roster and this force, so
        // availability can change as the roster changes.
        val catalogueContext = ModifierEvaluator.CatalogueContext(
            roster = roster,
            force = force,
            resources = resources
        )

        return childForceHelper.getVisibleChildForces(forceEntry, catalogueContext)
    }

    /**
     * Returns child forces grouped by catalogue.
     */
    fun getChildForcesGroupedByCatalogue(force: ForceVO): List<ChildForceHelper.CatalogueChildForceGroup> {
        val resources = getOrLoadResourcesForForce(force) ?: return emptyList()
        val forceEntry = getForceEntryForForce(force, resources) ?: return emptyList()
        val childForceHelper = ChildForceHelper(resources)

        if (!childForceHelper.supportsChildForces(forceEntry)) {
            return emptyList()
        }

        val catalogueContext = ModifierEvaluator.CatalogueContext(
            roster = roster,
            force = force,
            resources = resources
        )

        return childForceHelper.getChildForcesGroupedByCatalogue(forceEntry, catalogueContext)
    }

    /**
     * Returns representative unit names for a child force option by its entry ID
     * within this force's catalogue context.
     */
    fun getChildForceUnitNames(force: ForceVO, forceEntryId: String): List<String> {
        val resources = getOrLoadResourcesForForce(force) ?: return emptyList()
        return ChildForceHelper.childForceUnitNames(resources.availableCatalogues, forceEntryId)
    }

    /**
     * Adds a child force to a parent force.
     *
     * This method:
     * 1. Creates the child ForceVO from the selected ForceEntryVO
     * 2. Adds it to the parent's forces list
     * 3. Initializes the selections of it and of its auto-created nested child forces
     * 4. Immediately updates state
     */
    fun addChildForce(parentForceId: String, childForceOption: ChildForceHelper.ChildForceOption) {
        // Runs asynchronously; every early return below silently drops the add without reporting
        // an error.
        viewModelScope.coroutineScope.launch {
            val currentRoster = getRoster() ?: return@launch
            val forces = currentRoster.forces ?: return@launch

            // Only top-level forces of the roster are searched, so the parent must be a direct
            // entry in roster.forces.
            val parentForce = forces.firstOrNull { it.id == parentForceId } ?: return@launch
            val parentResources = getOrLoadResourcesForForce(parentForce) ?: return@launch
            val baseCatalogue = parentResources.catalogue ?: return@launch

            val forceEntry = childForceOption.forceEntry

            // Enrich the parent's resources in place with what the child force needs
            enrichResourcesForChildForce(parentResources, forceEntry)

            // Must come after the enrichment above, because the factory receives parentResources
            // and needs the child's requirements already merged in.
            val childForce = ForceFactory.createForceWithResources(forceEntry, parentResources as RosterEditingResourcesInterface, baseCatalogue, getRoster())

            // Add child force to parent
            if (parentForce.forces == null) {
                // The child list is created on first use so a parent with null forces can still
                // take children.
                parentForce.forces = arrayListOf()
            }
            parentForce.forces?.add(childForce)

            // Initialize selections for the child force
            val childSelections = childForce.selections
                ?.filterIsInstance<SelectionVO>()
                ?: emptyList()
            // Selections are keyed by force id, and a repeated id overwrites the earlier list.
            // Items that are not SelectionVO are dropped, and a mutable copy is stored so later
            // edits don't touch childForce.selections.
            selections[childForce.id] = childSelections.toMutableList()

            // Auto-create nested child forces (grandchildren) recursively
            val grandchildForces = ForceFactory.autoCreateNestedChildForces(
                childForce, forceEntry,
                parentResources as RosterEditingResourcesInterface,
                baseCatalogue, getRoster()
            )
            // Each auto-created nested force gets its own selections entry, just like the direct
            // child; otherwise it would have none in the map.
            for (grandchild in grandchildForces) {
                val gcSelections = grandchild.selections
                    ?.filterIsInstance<SelectionVO>()
                    ?: emptyList()
                selections[grandchild.id] = gcSelections.toMutableList()
            }

            // Update state immediately
            updateState()
        }
    }

    /**
     * Enriches the given resources with what a child force created from the force entry needs.
     */
    private fun enrichResourcesForChildForce(
        parentResources: RosterEditingResources,
        forceEntry: ForceEntryVO
    ) {
        ChildForceHelper.enrichResourcesForChildForce(parentResources, forceEntry)
    }

    /**
     * Returns the name variations used for catalogue-name comparisons.
     */
    protected fun getCatalogueNameVariations(catalogueName: String): List<String> {
        return CatalogueNameVariations.getCatalogueNameVariations(catalogueName)
    }

    /**
     * Checks if two catalogue names represent the same catalogue.
     */
    protected fun areCatalogueNamesLikelyEqual(name1: String, name2: String): Boolean {
        return CatalogueNameVariations.areNamesLikelyEqual(name1, name2)
    }

    fun getAvailableUnitsFromResources(force: ForceVO, resources: RosterEditingResources): List<AvailableUnit> {
        // Without a game system no units are offered, even if a catalogue is present.
        if (resources.gameSystem == null) return emptyList()

        val forceEntry = getForceEntryForForce(force, resources)
        // A missing force entry is only logged; the use case still runs with the same inputs.
        if (forceEntry == null) {
            ForcesLog.d("[GetAvailableUnits] WARNING: No force entry found for force '${force.name}' (entryId='${force.entryId}', catalogueName='${force.catalogueName}')")
            // Only top-level entry ids are listed, so a nested match would not appear in this log.
            val catEntryIds = resources.catalogue?.forceEntries?.map { "${it.id}=${it.name}" }
            ForcesLog.d("[GetAvailableUnits] Catalogue forceEntries: $catEntryIds")
            val gsEntryIds = resources.gameSystem?.forceEntries?.map { "${it.id}=${it.name}" }
            ForcesLog.d("[GetAvailableUnits] GameSystem forceEntries: $gsEntryIds")
        }
        return getAvailableUnitsUseCase.execute(
            force = force,
            resources = resources,
            roster = roster
        )
    }

}
