package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.GetAvailableUnitsUseCase
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.validation.CostValidator
import com.selvivia.forcesmodels.usecases.FetchSynergySuggestionsUseCase
import com.selvivia.forcesmodels.usecases.FilterUnitSelectionsUseCase
import com.selvivia.forcesmodels.usecases.SynergyFetchDedup
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.forcescore.utils.UnitCostModifierEvaluator
import com.selvivia.forcesmodels.EmojiTags
import com.selvivia.forcesmodels.warhammer40k.LeaderAttachments
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.modifiers.CostRehydrator
import com.selvivia.forcescore.modifiers.ModifierEvaluator
import com.selvivia.forcescore.modifiers.ProfileRehydrator
import com.selvivia.forcescore.validation.CategoryPointsBudgets
import com.selvivia.forcescore.helpers.CatalogueNameVariations
import com.selvivia.forcescore.helpers.ChildForceHelper
import com.selvivia.forcescore.helpers.ForceFactory
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.launch
import com.selvivia.bsparse.vo.CategoryLinkVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import kotlin.ReplaceWith
import com.selvivia.bsparse.vo.CostLimitVO
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.utils.UUIDGenerator
import com.selvivia.forcescore.validation.RosterValidator
import com.selvivia.forcescore.validation.ValidationResult
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cost.CostDisplay
import kotlin.jvm.internal.Ref
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.validation.ValidationError
import com.selvivia.forcescore.validation.ValidationScope
import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.forcescore.modifiers.CostFieldTotals
import com.selvivia.forcescore.reporting.DataIssueContextFactory
import com.selvivia.forcescore.reporting.DataIssueLaunch
import com.selvivia.forcescore.validation.ForceValidator
import com.selvivia.forcesmodels.repository.Repository

open class ComposeRosterEditViewModel(
    rosterName: String,
    gameSystemName: String,
    repositoryId: String,
    initialForces: List<ForceVO>,
    initialRoster: RosterVO? = null
) : ViewModel() {

    // ── Constructor params ────────────────────────────────────────────────────────

    /** Roster name used when building a new RosterVO. */
    val rosterName = rosterName

    /** Game system name used when building a new RosterVO. */
    val gameSystemName = gameSystemName

    /** Repository ID, also used as the game system ID of a new RosterVO. */
    val repositoryId = repositoryId

    /**
     * Seeded from initialForces. The init block replaces this when a saved roster is given.
     */
    private val _state = MutableStateFlow(viewModelScope, ComposeRosterEditState(forces = initialForces))

    /** Full UI state. */
    @NativeCoroutinesState
    val state: StateFlow<ComposeRosterEditState> = _state.asStateFlow()

    /** The underlying RosterVO being edited. */
    var roster: RosterVO? = null
        protected set

    /** Runtime selection state: force ID → mutable list of [SelectionVO]. */
    protected val selections: MutableMap<String, MutableList<SelectionVO>> = mutableMapOf()

    private val costValidator: CostValidator = CostValidator()

    // ── Companion state: section collapse + category collapse ────────────────────

    private val _collapsedForceSections =
        MutableStateFlow<Map<String, Set<String>>>(viewModelScope, emptyMap())

    /**
     * Collapsed force sections per force: forceId → Set of section names.
     */
    @NativeCoroutinesState
    val collapsedForceSections: StateFlow<Map<String, Set<String>>> =
        _collapsedForceSections.asStateFlow()

    /** forceId → set of collapsed category IDs */
    val collapsedCategoriesPerForce: MutableMap<String, MutableSet<String>> =
        mutableMapOf()

    /** Catalogue cache. */
    val catalogueCache: MutableMap<String, Any> = mutableMapOf()

    /** Cache of resolved [RosterEditingResources]. */
    val resourcesCache: MutableMap<String, RosterEditingResources> = mutableMapOf()

    /** Forces that have already had their selections/resources rehydrated. */
    private val rehydratedForceIds = mutableSetOf<String>()

    // ── Initialisation ────────────────────────────────────────────────────────────

    init {
        // Kotlin runs property initialisers and init blocks in source order, so gameSystem, the
        // use cases, synergyFetchJob and synergyDedup are not yet initialised while this block
        // runs. Nothing called from here may rely on them. A saved roster's forces take precedence
        // over initialForces when seeding selections.
        val forcesToUse = initialRoster?.forces ?: initialForces
        forcesToUse.forEach { initializeForceSelectionsRecursively(it) }

        if (initialRoster != null) {
            roster = initialRoster
            _state.value = _state.value.copy(
                forces = ArrayList(roster!!.forces ?: emptyList())
            )
        } else {
            createRoster(initialForces)
        }

        // createRoster already calls updateState, so a new roster publishes twice; this call
        // covers the saved-roster path.
        updateState()
    }

    /** Opaque handle to the current game system. */
    var gameSystem: Any? = null

    // ── Shared use cases ──────────────────────────────────────────────────────────

    private val getAvailableUnitsUseCase = GetAvailableUnitsUseCase()

    private val filterUnitSelections = FilterUnitSelectionsUseCase()

    private val fetchSynergySuggestionsUseCase = FetchSynergySuggestionsUseCase()

    /** Job for the current in-flight synergy-suggestions fetch, if any. */
    private var synergyFetchJob: Job? = null

    private val synergyDedup = SynergyFetchDedup()

    // ── Companion state: section + category collapse ─────────────────────────────

    /**
     * Toggles a section for [forceId]. If the section is collapsed it becomes expanded;
     * if expanded it becomes collapsed.
     */
    fun toggleForceSectionCollapsed(forceId: String, sectionName: String) {
        // A new map is assigned on every toggle because the StateFlow only emits when the value
        // changes. Expanding the last collapsed section leaves an empty set, not a removed key.
        val current = _collapsedForceSections.value
        val forceCollapsed = current[forceId] ?: emptySet()
        val updated = if (forceCollapsed.contains(sectionName)) {
            forceCollapsed - sectionName
        } else {
            forceCollapsed + sectionName
        }
        _collapsedForceSections.value = current + (forceId to updated)
    }

    /** Returns true if the given section is currently collapsed for the given force. */
    fun isForceSectionCollapsed(forceId: String, sectionName: String): Boolean {
        // A force with no recorded entry counts as fully expanded.
        return _collapsedForceSections.value[forceId]?.contains(sectionName) ?: false
    }

    /**
     * Bulk set: collapse all sections (collapsed = true) or expand all (collapsed = false)
     * for the given force. [sectionNames] is the list of all section names for this force.
     */
    fun setForceSectionsCollapsed(forceId: String, sectionNames: List<String>, collapsed: Boolean) {
        val current = _collapsedForceSections.value
        _collapsedForceSections.value = if (collapsed) {
            // Collapsing replaces the force's set with exactly sectionNames. Expanding drops the
            // force's entry entirely.
            current + (forceId to sectionNames.toSet())
        } else {
            current - forceId
        }
    }

    /**
     * Toggle collapse state for a category. Returns true if now expanded, false if now collapsed.
     * Affects [collapsedCategoriesPerForce] and does NOT affect the section collapsed set.
     */
    fun toggleCategoryCollapsed(forceId: String, categoryId: String): Boolean {
        // This map is not a StateFlow, so changes reach no observer. Callers rely on the return
        // value: true means expanded.
        val collapsedSet = collapsedCategoriesPerForce.getOrPut(forceId) { mutableSetOf() }
        return if (collapsedSet.contains(categoryId)) {
            collapsedSet.remove(categoryId)
            true // now expanded
        } else {
            collapsedSet.add(categoryId)
            false // now collapsed
        }
    }

    /** Returns the set of collapsed category IDs for the given force. */
    fun getCollapsedCategories(forceId: String): Set<String> {
        // Returns the live set held in the map, so later toggles show through a held reference.
        return collapsedCategoriesPerForce[forceId] ?: emptySet()
    }

    /** Collapses all of the given categories for the given force. */
    fun collapseAllCategories(forceId: String, categoryIds: List<String>) {
        // Replaces, rather than merges, any earlier collapsed set with a new copy of categoryIds.
        collapsedCategoriesPerForce[forceId] = categoryIds.toMutableSet()
    }

    /** Expands all categories for the given force (removes all from collapsed set). */
    fun expandAllCategories(forceId: String) {
        collapsedCategoriesPerForce.remove(forceId)
    }

    // ── Private helpers: traversal ────────────────────────────────────────────────

    /** Recursively initializes the selection lists for [force] and all its sub-forces from their existing selections. */
    private fun initializeForceSelectionsRecursively(force: ForceVO) {
        // Sub-forces share this flat map with their parents, so force IDs must be unique across
        // the whole tree. A repeated ID overwrites the earlier list. The list is a copy, so later
        // adds do not touch force.selections.
        selections[force.id] = force.selections?.toMutableList() ?: mutableListOf()
        force.forces?.forEach { subForce -> initializeForceSelectionsRecursively(subForce) }
    }

    /**
     * Depth-first search: a parent is checked before its sub-forces, and the first match wins.
     */
    private fun findForceRecursively(forceId: String, forces: List<ForceVO>): ForceVO? {
        for (force in forces) {
            if (force.id == forceId) return force
            force.forces?.toList()?.let { subForces ->
                findForceRecursively(forceId, subForces)?.let { return it }
            }
        }
        return null
    }

    private fun findForceEntryRecursively(
        forceEntryId: String,
        forceEntries: List<ForceEntryVO>?,
    ): ForceEntryVO? {
        // A null list yields null rather than an empty search.
        if (forceEntries == null) return null
        for (forceEntry in forceEntries) {
            if (forceEntry.id == forceEntryId) return forceEntry
            forceEntry.forceEntries?.toList()?.let { subForceEntries ->
                findForceEntryRecursively(forceEntryId, subForceEntries)?.let { return it }
            }
        }
        return null
    }

    // ── Roster creation ───────────────────────────────────────────────────────────

    /**
     * Creates a minimal [RosterVO] seeded with [forces] and stores it in [roster].
     */
    private fun createRoster(forces: List<ForceVO>) {
        // The passed-in ForceVO objects are modified in place: only the outer list is new. For
        // example, catalogueName "Space_Marines" becomes "Space Marines".
        roster = RosterVO().apply {
            id = generateId()
            name = rosterName
            gameSystemId = repositoryId
            gameSystemName = this@ComposeRosterEditViewModel.gameSystemName
            // These header fields are fixed for every new roster; gameSystemRevision stays empty.
            battleScribeVersion = "2.03"
            xmlns = "http://www.battlescribe.net/schema/rosterSchema"
            gameSystemRevision = ""
        }.also { vo ->
            vo.forces = ArrayList(forces.map { force ->
                force.apply { catalogueName = catalogueName.replace("_", " ") }
            })
        }
        updateState()
    }

    // ── Adding units ──────────────────────────────────────────────────────────────

    /**
     * Adds an [AvailableUnit] to a force.
     *
     * Only [AvailableUnit] entries are supported. If [unitEntry] is not an
     * [AvailableUnit], the error field is set.
     */
    fun addUnit(forceId: String, unitEntry: Any) {
        if (unitEntry is AvailableUnit) {
            // An unknown force or unloadable resources returns without setting error, unlike a
            // wrong unitEntry type.
            val force = findForceRecursively(forceId, _state.value.forces) ?: return
            val resources = getOrLoadResourcesForForce(force) ?: return

            val catalogue = resources.catalogue
            val linkedCatalogues = resources.linked
            val forceEntry = resources.gameSystem?.forceEntries?.let {
                findForceEntryRecursively(force.entryId, it)
            }

            // This snapshot is taken before the new selection is added. Only the entry-link path
            // receives it.
            val forceSelections = selections[forceId]?.toList() ?: emptyList()

            // A non-empty targetId means the unit came through an entry link, so the link is
            // passed along. Otherwise only the bare selection entry is used.
            val newSelection = if (unitEntry.entryLink.targetId.isNotEmpty()) {
                SelectionConstructor.construct(
                    link = unitEntry.entryLink,
                    resources = resources,
                    entry = unitEntry.selectionEntry,
                    from = catalogue ?: CatalogueVO(),
                    linked = linkedCatalogues,
                    forceEntry = forceEntry,
                    forceSelections = forceSelections,
                )
            } else {
                SelectionConstructor.construct(
                    entry = unitEntry.selectionEntry,
                    resources = resources,
                    from = catalogue ?: CatalogueVO(),
                    linked = linkedCatalogues,
                    forceEntry = forceEntry,
                )
            }

            // If forceId has no entry in selections, the new selection is dropped silently, but
            // repricing and the state update still run.
            selections[forceId]?.add(newSelection)
            // Repricing must follow the add so the new selection is counted. State is published
            // last so the UI sees the repriced force.
            repriceForce(forceId)
            onCacheClearNeeded(forceId)
            updateState()
        } else {
            _state.value = _state.value.copy(
                error = "Can't add ${unitEntry::class.simpleName}: addUnit expects an AvailableUnit.",
            )
        }
    }

    /**
     * Formats the cost array so whole-number values display as integers.
     * Falls back to a single "0 pts" cost if the cost array is null.
     */
    private fun formatCosts(costs: java.util.ArrayList<CostVO>?): java.util.ArrayList<CostVO> {
        // A null cost list yields one "0" points cost, so callers always get at least one entry.
        if (costs == null) {
            // If costs array is null, create a single costVO with "0pts"
            val zeroCostVo = CostVO()
            zeroCostVo.name = "pts"
            zeroCostVo.value = "0"
            zeroCostVo.typeId = "points"
            return arrayListOf(zeroCostVo)
        }
        // Parse each cost value and format as integer
        return costs.map { cost ->
            val costVo = CostVO()
            costVo.name = cost.name
            costVo.typeId = cost.typeId
            val value = cost.value.toDoubleOrNull()
            // Whole-number values drop the decimal, so "25.0" becomes "25"; "12.5" and non-numeric
            // text keep their original string.
            costVo.value = if (value != null && value % 1.0 == 0.0) {
                value.toInt().toString()
            } else {
                cost.value
            }
            costVo
        }.let { java.util.ArrayList(it) }
    }

    /**
     * Removes a selection from the given force.
     */
    fun removeSelection(forceId: String, selection: SelectionVO) {
        selections[forceId]?.remove(selection)
        // Runs after the removal, so the remaining siblings are cleared of attachments pointing at
        // the removed selection's id.
        LeaderAttachments.cleanupAttachmentsTo(selection.id, selections[forceId] ?: emptyList())
        // Costs are recomputed against the remaining siblings, so other selections' prices can
        // change after a removal.
        repriceForce(forceId)
        onCacheClearNeeded(forceId)
        updateState()
    }

    protected fun repriceForce(forceId: String) {
        // Each early return silently skips repricing when the force, its resources or its
        // selection list is missing.
        val force = findForceRecursively(forceId, _state.value.forces) ?: return
        val resources = getOrLoadResourcesForForce(force) ?: return
        val siblings = selections[forceId] ?: return
        UnitCostModifierEvaluator.repriceAll(
            siblingSelections = siblings,
            rootSelectionEntryLinks = resources.rootSelectionEntryLinks,
            primaryCatalogueId = resources.catalogue?.id,
            forceEntryId = force.entryId,
            resources = resources,
        ) { selection -> toSelectionEntryVO(resources, selection) }

    }

    /**
     * Removes a child force and all of its descendants.
     */
    fun removeChildForce(forceId: String): Boolean {
        val currentRoster = roster ?: return false
        val topLevelForces = currentRoster.forces ?: return false

        // Top-level forces cannot be removed here; only nested forces are detached, and this
        // returns false otherwise.
        if (topLevelForces.any { it.id == forceId }) return false

        val (parentForce, removedForce) = removeChildForceDetach(forceId, topLevelForces) ?: return false

        // Clean up stored selections for the removed force and all its descendants
        val idsToRemove = removeChildForceIds(removedForce)
        // Drops the stored selections of the removed force and every descendant, so no orphaned
        // lists outlive their forces.
        idsToRemove.forEach { selections.remove(it) }

        onCacheClearNeeded(parentForce.id)
        updateState()

        return true
    }

    /**
     * Moves the given selections from one force to another.
     */
    fun transferSelections(fromForceId: String, toForceId: String, selectionIds: Set<String>) {
        val fromSelections = selections[fromForceId] ?: return
        val toSelections = selections[toForceId] ?: return
        val selectionsToMove = fromSelections.filter { it.id in selectionIds }
        if (selectionsToMove.isEmpty()) return

        // Selections are removed before being added, so an id appears in only one force's list at
        // a time.
        fromSelections.removeAll(selectionsToMove)
        toSelections.addAll(selectionsToMove)

        // Both forces are repriced because unit costs are evaluated against the sibling selections
        // in each force.
        repriceForce(fromForceId)
        repriceForce(toForceId)
        onCacheClearNeeded(fromForceId)
        onCacheClearNeeded(toForceId)
        updateState()
    }

    /**
     * Updates the custom name for a specific unit selection.
     */
    fun updateSelectionCustomName(selection: SelectionVO, name: String) {
        // A blank name is stored as null, which clears the custom name.
        selection.customName = name.takeUnless { it.isBlank() }
        updateState()
    }

    /**
     * Updates the custom name for a specific force, replacing it in the immutable ForceVO tree.
     */
    fun updateForceCustomName(forceId: String, newName: String?) {
        // Null or whitespace-only input clears the force's custom name.
        val trimmed = newName?.trim()?.takeIf { it.isNotEmpty() }
        val currentRoster = roster ?: return
        val currentForces = currentRoster.forces ?: return
        val updatedForces = replaceForceInTree(currentForces.toList(), forceId, trimmed)
        // The roster gets a freshly built list rather than an edited one, because forces are
        // replaced by copies.
        currentRoster.forces = java.util.ArrayList(updatedForces)
        updateState()
    }

    private fun replaceForceInTree(
        forces: List<ForceVO>,
        forceId: String,
        newCustomName: String?,
    ): List<ForceVO> = forces.map { force ->
        if (force.id == forceId) {
            // A matching force is replaced by a copy, and its children are not searched further.
            force.copy(customName = newCustomName)
        } else {
            val children = force.forces
            val newChildren = children?.let { replaceForceInTree(it.toList(), forceId, newCustomName) }
            if (newChildren !== children && newChildren != null) {
                force.copy(forces = java.util.ArrayList(newChildren))
            } else {
                force
            }
        }
    }

    /**
     * Updates the custom notes for a specific unit selection.
     */
    fun updateSelectionCustomNotes(selection: SelectionVO, notes: String) {
        // Preserve the existing tag when user edits notes
        val tag = EmojiTags.extractTag(selection.customNotes)
        // Only the notes text changes; any tag already in the notes is kept.
        selection.customNotes = EmojiTags.compose(tag, notes)
        updateState()
    }

    /**
     * Duplicates a unit selection and all its nested children.
     */
    fun duplicateSelection(forceId: String, selection: SelectionVO) {
        // The copy gets a new id, and a custom name gains " (Copy)" only when one is already set.
        val duplicateSelection = selection.copy(
            id = generateId(),
            customName = selection.customName?.let { "$it (Copy)" }
        )
        // Deep copy nested selections
        duplicateSelection.selections = selection.selections?.let { nestedSelections ->
            java.util.ArrayList(nestedSelections.map { duplicateSelectionRecursively(it) })
        }

        // Applied before the copy joins the force, so it starts without the original's leader
        // attachments.
        LeaderAttachments.detach(duplicateSelection)

        // Add to the force's selections
        selections[forceId]?.add(duplicateSelection)
        repriceForce(forceId)
        updateState()
    }

    /**
     * Recursively duplicates a selection and all its nested children with new IDs.
     */
    private fun duplicateSelectionRecursively(selection: SelectionVO): SelectionVO {
        val duplicated = selection.copy(id = generateId())
        // Nested lists are rebuilt so the copy never shares child selections or their ids with the
        // original.
        duplicated.selections = selection.selections?.let { nested ->
            java.util.ArrayList(nested.map { duplicateSelectionRecursively(it) })
        }
        return duplicated
    }

    /**
     * Hook for subclasses to clear instance caches upon selection changes.
     */
    protected open fun onCacheClearNeeded(forceId: String) {}

    /**
     * Called when a selection is updated.
     * Updates the selections map and syncs to the state's forces list.
     *
     * @param forceId The ID of the force containing the updated selection
     * @param updatedSelection The updated SelectionVO with new options
     */
    fun onSelectionUpdated(forceId: String, updatedSelection: SelectionVO) {
        // Clear the cached resources for the force's catalogue
        _state.value.forces.firstOrNull { it.id == forceId }?.let { rosterForce ->
            resourcesCache.remove(rosterForce.catalogueName)
            // Only top-level forces are matched here, so nested forces neither drop their
            // catalogue cache nor trigger the hook.
            onCacheClearNeeded(forceId)
        }

        // Update in viewmodel's selections map
        val forceSelections = selections[forceId]
        if (forceSelections != null) {
            val index = forceSelections.indexOfFirst { it.id == updatedSelection.id }
            // An unknown selection id leaves the stored lists untouched, but the force is still
            // repriced and the state refreshed.
            if (index >= 0) {
                forceSelections[index] = updatedSelection

                // Also update the _state.value.forces
                val currentForces = _state.value.forces.toMutableList()
                val forceIndex = currentForces.indexOfFirst { it.id == forceId }
                if (forceIndex >= 0) {
                    val force = currentForces[forceIndex]
                    // Update the force's selections list
                    force.selections = java.util.ArrayList(forceSelections)
                    currentForces[forceIndex] = force
                    _state.value = _state.value.copy(forces = currentForces)
                }

                // The state receives read-only snapshots, so later edits to the mutable lists
                // don't alter an already published state.
                val newSelectionsMap = selections.mapValues { (_, list) -> list.toList() }
                _state.value = _state.value.copy(selectionsPerForce = newSelectionsMap)
            }
        }

        repriceForce(forceId)
        updateState()
    }

    /**
     * Returns the units that can be added to the given force.
     */
    open fun getAvailableUnits(force: ForceVO): List<AvailableUnit> {
        val resources = getOrLoadResourcesForForce(force) ?: return emptyList()
        // Temporarily sync selections to the roster's forces list so the lookup
        // uses the edited state
        val originalForces = roster?.forces
        // Each force is synced in place, so the lookup sees the edited selections until the saved
        // list is put back.
        roster?.forces = java.util.ArrayList(_state.value.forces.map { f -> syncSelectionsToForce(f); f })
        val result = getAvailableUnitsFromResources(force, resources)
        // Restore the original forces list
        roster?.forces = originalForces
        return result
    }

    fun setUnitSearchQuery(query: String) {
        _state.value = _state.value.copy(unitSearchQuery = query)
    }

    fun getFilteredAvailableUnits(force: ForceVO): List<AvailableUnit> {
        val allUnits = getAvailableUnits(force)
        val query = _state.value.unitSearchQuery
        // Only an exactly empty query skips filtering. A query of spaces still filters on
        // contains.
        if (query.isEmpty()) return allUnits
        return allUnits.filter { it.selectionEntry.name.contains(query, ignoreCase = true) }
    }

    open fun getCategoriesForForce(force: ForceVO): List<CategoryInfo> {
        val resources = getOrLoadResourcesForForce(force) ?: return emptyList()
        // Force entries from the game system are searched before the catalogue's.
        val forceEntry = findForceEntry(force, (gameSystem as? GameSystemVO)?.forceEntries)
            ?: findForceEntry(force, resources.catalogue?.forceEntries)
            ?: return emptyList()

        return forceEntry.categoryLinks?.mapNotNull { categoryLink ->
            val categoryId = categoryLink.targetId
            // Links without a name are skipped
            val categoryName = categoryLink.name ?: return@mapNotNull null

            val maxConstraint = categoryLink.constraints
                ?.filterIsInstance<ConstraintVO>()
                ?.firstOrNull { it.type == "max" && (it.field.isBlank() || it.field == "selections") }

            // Truncates toward zero: "3.0" gives 3 and "2.9" gives 2.
            val maxLimit = maxConstraint?.value?.toDoubleOrNull()?.toInt()

            // Unlimited = either no max constraint at all, or a missing/non-numeric value.
            // Fall back to MAX_VALUE as a numeric ceiling.
            val isUnlimited = maxConstraint == null || maxLimit == null
            // isUnlimited is fixed before modifiers run, so a modifier that changes the limit does
            // not clear it.
            var effectiveLimit = maxLimit ?: Int.MAX_VALUE

            // Apply catalogue-defined modifiers to the max constraint for the current roster state
            categoryLink.modifiers?.forEach { modifier ->
                if (modifier.field == maxConstraint?.id) {
                    // Each matching modifier swaps roster.forces for the live state and restores
                    // it afterwards, so the evaluator sees the current selections. This also
                    // overwrites the state forces' selections with copies from the map.
                    val originalForces = roster?.forces

                    // Insert selections back into roster.forces for the modifier check
                    roster?.forces = ArrayList(_state.value.forces.map { stateForce ->
                        stateForce.apply {
                            selections = ArrayList(this@ComposeRosterEditViewModel.selections[stateForce.id] ?: emptyList())
                        }
                    })

                    val context = ModifierEvaluator.CatalogueContext(roster, force, resources)
                    val evaluator = ModifierEvaluator()
                    if (evaluator.shouldApplyModifier(modifier, context)) {
                        // Modifiers chain. Each one starts from the limit left by the previous
                        // one, and a non-numeric result keeps the previous limit.
                        val modifiedValue = evaluator.applyModifierToValue(modifier, effectiveLimit.toString(), context)
                        effectiveLimit = modifiedValue.toDoubleOrNull()?.toInt() ?: effectiveLimit
                    }

                    // Restore the original forces
                    roster?.forces = originalForces
                }
            }

            // Count selections in this force that have this category as primary
            val forceSelections = selections[force.id] ?: emptyList()
            // Counts a selection only when this category is its primary one, matched as the string
            // "true".
            val currentCount = forceSelections.count { sel ->
                sel.categories?.any { cat ->
                    cat.entryId == categoryId && cat.primary == "true"
                } == true
            }

            // Resolve the points budget against the full force set; null when this
            // category carries no points limit.
            val fullForces = _state.value.forces.map { stateForce ->
                stateForce.apply {
                    // Overwrites the state forces' selections in place, the same as the modifier
                    // step above.
                    selections = ArrayList(this@ComposeRosterEditViewModel.selections[stateForce.id] ?: emptyList())
                }
            }

            val budget = CategoryPointsBudgets.budgetFor(
                categoryLink,
                { costTypeId -> inForceSelectionsTotal(fullForces, costTypeId) },
                { costTypeId, includeChildSelections, includeChildForces ->
                    categorySelectionCost(
                        fullForces,
                        force,
                        categoryId,
                        costTypeId,
                        includeChildSelections,
                        includeChildForces
                    )
                }
            )

            // For an unlimited category with no modifier applied, maxLimit is Int.MAX_VALUE.
            CategoryInfo(
                id = categoryId, name = categoryName,
                currentCount = currentCount, maxLimit = effectiveLimit,
                hasUnlimitedMax = isUnlimited,
                pointsCurrent = budget?.current, pointsLimit = budget?.limit,
                pointsLimitPercent = budget?.percent
            )
        } ?: emptyList()
    }

    fun clearResourcesCache() {
        // rehydratedForceIds is left as is, so a reload after clearing does not rehydrate forces
        // that were already rehydrated.
        resourcesCache.clear()
    }

    open fun getOrLoadResourcesForForce(force: ForceVO): RosterEditingResources? {
        ForcesLog.d("[ResCache] getOrLoadResourcesForForce(force='${force.name}', catalogueName='${force.catalogueName}', catalogueId='${force.catalogueId}')")
        // A force with a null or empty catalogue name expects no catalogue, so a load that finds
        // none is still cached.
        val catalogueExpected = !force.catalogueName.isNullOrEmpty()
        val cached = resourcesCache[force.catalogueName]
        if (cached != null) {
            val cachedCatalogueId = cached.catalogue?.id
            // If the force records a specific catalogueId and the cached resources were
            // loaded from a different one, invalidate so it reloads. No effect for forces
            // without a catalogueId or when the cache is the force's own catalogue.
            if (!force.catalogueId.isNullOrEmpty() && cachedCatalogueId != force.catalogueId) {
                ForcesLog.d("[ResCache] INVALIDATE — cachedCatalogueId='$cachedCatalogueId' != forceCatalogueId='${force.catalogueId}', reloading")
                resourcesCache.remove(force.catalogueName)
                // Forgetting the force id lets the reload rehydrate profiles and costs again
                // against the new resources.
                rehydratedForceIds.remove(force.id)
            } else if (cached.catalogue == null && catalogueExpected) {
                // The cached entry has no catalogue but this force expects one.
                // Treat as a miss so the load gets another chance.
                ForcesLog.d("[ResCache] INVALIDATE — cached resources has no catalogue but force expects '${force.catalogueName}', reloading")
                resourcesCache.remove(force.catalogueName)
                rehydratedForceIds.remove(force.id)
            } else {
                ForcesLog.d("[ResCache] HIT — returning cached resources (catalogue=${cached.catalogue?.name}, id=$cachedCatalogueId, sharedSelectionEntries=${cached.sharedSelectionEntries.size})")
                return cached
            }
        }
        ForcesLog.d("[ResCache] MISS — calling loadResourcesForForce('${force.catalogueName}')")
        // A null result is not cached, and null is returned to the caller.
        val loaded = loadResourcesForForce(force)
        ForcesLog.d("[ResCache] loadResourcesForForce returned: catalogue=${loaded?.catalogue?.name} (id=${loaded?.catalogue?.id}), sharedSelectionEntries=${loaded?.sharedSelectionEntries?.size}")
        // Only cache if the force's own catalogue was found, or if the force has no
        // catalogue name set. Otherwise leave the cache empty so the next call
        // retries the load.
        if (loaded != null && (loaded.catalogue != null || !catalogueExpected)) {
            resourcesCache[force.catalogueName] = loaded
            // Rehydrate each force only once; later loads skip forces already rehydrated.
            if (rehydratedForceIds.add(force.id)) {
                ProfileRehydrator.rehydrateForce(force, loaded, roster)
                // Returns the number of selections that were repriced.
                val rehydrated = CostRehydrator.rehydrateForce(force, loaded)
                if (rehydrated > 0) {
                    // Runs only when at least one selection was repriced.
                    repriceForce(force.id)
                    val installedRevision = loaded.catalogue?.revision.orEmpty()
                    val savedRevision = force.catalogueRevision.orEmpty()
                    // A blank revision on either side counts as a move.
                    val revisionMoved = installedRevision.isBlank()
                        || savedRevision.isBlank()
                        || installedRevision != savedRevision
                    if (revisionMoved) {
                        // Counts add up across forces and loads. The from-revision keeps the first
                        // non-blank value, and the to-revision takes the latest loaded catalogue's
                        // revision. Example: 3 repriced, then 2 more, gives 5.
                        _state.value = _state.value.copy(
                            repricedSelectionCount = _state.value.repricedSelectionCount + rehydrated,
                            repricedFromRevision = _state.value.repricedFromRevision
                                .ifBlank { force.catalogueRevision },
                            repricedToRevision = loaded.catalogue?.revision
                                ?: _state.value.repricedToRevision,
                            repricingNoteDismissed = false
                        )
                    }
                }
            }
        } else if (loaded != null) {
            ForcesLog.d("[ResCache] NOT CACHING — resources has no catalogue but force expects '${force.catalogueName}'; will retry on next call")
        }
        return loaded
    }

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
            val currentRoster = roster ?: return@launch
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
            val childForce = ForceFactory.createForceWithResources(forceEntry, parentResources, baseCatalogue, roster)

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
                parentResources,
                baseCatalogue, roster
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

    /**
     * Collects unit and model entries from shared and root selection entries and
     * from visible root entry links, sorted for display.
     */
    @Deprecated(
        "Use GetAvailableUnitsUseCase instead",
        ReplaceWith("getAvailableUnitsUseCase.execute(force, resources)")
    )
    private fun getUnifiedUnits(
        force: ForceVO,
        resources: RosterEditingResources,
        gameSystem: Any?
    ): List<AvailableUnit> {
        val units = mutableListOf<AvailableUnit>()

        // Get units from shared selection entries using lookup
        resources.sharedSelectionEntries.values.forEach { selectionEntry ->
            if (isUnitEntry(selectionEntry)) {
                val categoryName = getCategoryNameForEntry(selectionEntry, resources)
                // The entry's own id serves as both link id and target, so direct entries look
                // like link-targeted ones to later code.
                val entryLink = createSyntheticEntryLink(selectionEntry)
                units.add(AvailableUnit(entryLink, selectionEntry, categoryName))
            }
        }

        // Also include root selection entries (non-shared units)
        resources.rootSelectionEntries.values.forEach { selectionEntry ->
            if (isUnitEntry(selectionEntry)) {
                val categoryName = getCategoryNameForEntry(selectionEntry, resources)
                val entryLink = createSyntheticEntryLink(selectionEntry)
                units.add(AvailableUnit(entryLink, selectionEntry, categoryName))
            }
        }

        // Get units with entryLinks from root (for lookup-based units)
        resources.rootSelectionEntryLinks.values
            .filter { it.hidden != "true" && it.type == "selectionEntry" && resources.getSelectionEntry(it.targetId) != null }
            .forEach { entryLink ->
                val selectionEntry = resources.getSelectionEntry(entryLink.targetId)
                // The filter already dropped null targets. This check repeats the lookup so
                // selectionEntry can be used as non-null.
                if (selectionEntry != null && isUnitEntry(selectionEntry)) {
                    val categoryName = getCategoryNameForEntry(selectionEntry, resources)
                    units.add(AvailableUnit(entryLink, selectionEntry, categoryName))
                }
            }

        return units.sortedBy { it.selectionEntry.name }
    }

    private fun isUnitEntry(selectionEntry: SelectionEntryVO): Boolean {
        // Only "model" and "unit" types count as units. Any other type is skipped.
        return selectionEntry.type == "model" || selectionEntry.type == "unit"
    }

    private fun createSyntheticEntryLink(selectionEntry: SelectionEntryVO): EntryLinkVO {
        return EntryLinkVO().apply {
            id = selectionEntry.id
            name = selectionEntry.name
            type = "selectionEntry"
            targetId = selectionEntry.id
        }
    }

    /**
     * Collects the units reachable through the visible categories of the force's
     * entry in the game system; empty when the force entry can't be found.
     */
    private fun getStandardUnits(
        force: ForceVO,
        resources: RosterEditingResources,
        gameSystem: Any?
    ): List<AvailableUnit> {
        val units = mutableListOf<AvailableUnit>()

        (gameSystem as? GameSystemVO)?.let { gs ->
            // Find the force entry to get category links
            val forceEntry = gs.forceEntries?.find { entry -> entry.id == force.entryId }
            if (forceEntry != null) {
                // Collect the force entry's category links
                val categoryLinks = forceEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>() ?: emptyList()

                // Process non-hidden categories
                val validCategories = categoryLinks
                    .filter { it.hidden != "true" }
                    .mapNotNull { link -> resources.getCategoryEntry(link.targetId) }

                // Build units from root selection entry links for each category
                validCategories.forEach { categoryEntryVO ->
                    resources.rootSelectionEntryLinks.values
                        .filter { it.hidden != "true" && it.type == "selectionEntry" && resources.getSelectionEntry(it.targetId) != null }
                        .forEach { entryLink ->
                            val selectionEntry = resources.getSelectionEntry(entryLink.targetId)
                            if (selectionEntry != null) {
                                // Check if this selection entry belongs to the current category
                                val entryCategoryLinks = selectionEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>() ?: emptyList()
                                // An entry linked to several visible categories is added once per
                                // category, each time with that category's name. For example,
                                // links to two shown categories yield two AvailableUnit rows.
                                val belongsToValidCategory = entryCategoryLinks.any { categoryLink ->
                                    categoryLink.targetId == categoryEntryVO.id
                                }

                                if (belongsToValidCategory) {
                                    units.add(AvailableUnit(entryLink, selectionEntry, categoryEntryVO.name))
                                }
                            }
                        }
                }
                // Returning here leaves the function from inside let. The final empty list is
                // reached only when gameSystem isn't a GameSystemVO or no force entry matches
                // force.entryId.
                return units.sortedBy { it.selectionEntry.name }
            }
        }

        return emptyList()
    }

    private fun getCategoryNameForEntry(selectionEntry: SelectionEntryVO, resources: RosterEditingResources): String {
        val categoryLinks = selectionEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>()
        val primaryCategoryLink = categoryLinks?.firstOrNull()

        // Only the first category link counts. If its category can't be resolved, the result is
        // "Uncategorized" even when later links would resolve.
        return primaryCategoryLink?.let { link ->
            resources.getCategoryEntry(link.targetId)?.name
        } ?: "Uncategorized"
    }

    // Helper function to sync selections with a force and all its subforces
    private fun syncSelectionsToForce(force: ForceVO) {
        // A missing cache entry gives an empty list, which clears whatever selections the force
        // held. Copying into a new ArrayList keeps the force from sharing the cached mutable list.
        force.selections = ArrayList(selections[force.id] ?: emptyList())
        // Recursively sync subforces
        force.forces?.forEach { subforce -> syncSelectionsToForce(subforce) }
    }

    // Helper function to recursively update selections for a force and all its subforces
    private fun updateForceSelectionsRecursively(force: ForceVO): ForceVO {
        // Update this force's selections
        val updatedSelections = selections[force.id] ?: emptyList()
        // Same rule as the sync helper: the force gets its own copy, and an uncached id leaves it
        // with no selections.
        force.selections = ArrayList(updatedSelections)

        // Recursively update subforces
        force.forces?.let { subForces ->
            force.forces = ArrayList(subForces.map { subForce ->
                updateForceSelectionsRecursively(subForce)
            })
        }

        // The same instance is returned after being changed in place, so callers holding the
        // original see the update.
        return force
    }

    /**
     * Stamps every force and its subforces with the revision of its cached source
     * catalogue. Forces whose catalogue is missing or has a blank revision keep
     * their current `catalogueRevision`.
     */
    private fun stampCatalogueRevisions(forces: List<ForceVO>) {
        for (force in forces) {
            resourcesCache[force.catalogueName]?.catalogue?.revision
                ?.takeIf { it.isNotBlank() }?.let { force.catalogueRevision = it }
            // Subforces are visited even when the parent's catalogue was missing or had a blank
            // revision.
            force.forces?.let { stampCatalogueRevisions(it) }
        }
    }

    /** Marks the repricing note as dismissed. */
    fun dismissRepricingNote() {
        // copy keeps every other state field unchanged.
        _state.value = _state.value.copy(repricingNoteDismissed = true)
    }

    open fun saveRoster(onComplete: (RosterVO?) -> Unit) {
        viewModelScope.coroutineScope.launch {
            // isSaving is raised before the try, so the catch branch is always able to lower it
            // again.
            _state.value = _state.value.copy(isSaving = true)

            // A missing roster and any exception from building the forces or cost end here.
            // onComplete then gets null instead of a roster.
            try {
                // Update roster with current forces and selections
                val roster = roster ?: throw IllegalStateException("No roster to save")

                // Apply changes to forces recursively (handles nested sub-forces)
                val updatedForces = _state.value.forces.map { force ->
                    updateForceSelectionsRecursively(force)
                }

                // Stamp each edited force with its catalogue revision
                stampCatalogueRevisions(updatedForces)

                // The roster's force list is replaced by a fresh copy of the updated forces, not
                // edited in place.
                roster.forces = ArrayList(updatedForces)

                // Update total cost. Stored under the first cost limit's name + type id,
                // else the game system's first cost type, else "pts"/"points".
                val totalCost = _state.value.totalCost
                // Fallback order: first cost limit, then the game system's first cost type, then
                // "pts"/"points". For example, with no cost limits and no GameSystemVO, a total of
                // 1500 is saved as name "pts", typeId "points", value "1500".
                val primaryCostType = roster.costLimits?.firstOrNull()?.let { limit ->
                    limit.name to limit.typeId
                } ?: (gameSystem as? GameSystemVO)?.costTypes?.firstOrNull()?.let { ct ->
                    ct.name to ct.id
                } ?: ("pts" to "points")
                val cost = CostVO().apply {
                    name = primaryCostType.first
                    typeId = primaryCostType.second
                    value = totalCost.toString()
                }
                // All previous roster costs are dropped. Only the single primary total is kept,
                // and the secondary total is not saved.
                roster.costs = arrayListOf(cost)

                // This schema version and namespace are written on every save, whatever the loaded
                // roster had.
                roster.battleScribeVersion = "2.03"
                roster.xmlns = "http://www.battlescribe.net/schema/rosterSchema"
                // If onComplete throws here, the catch block runs and calls onComplete a second
                // time, with null.
                onComplete(roster)

                // Only isSaving is reset on success. An error left over from an earlier failure
                // stays in state.
                _state.value = _state.value.copy(isSaving = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    error = "Failed to save roster: ${e.message}",
                    isSaving = false
                )
                onComplete(null)
            }
        }
    }


    protected fun updateState() {

        _state.value.forces.forEach {
            rehydrateRecursively(it)
        }

        // Calculate costs and validate
        val totalCost: Ref.IntRef = Ref.IntRef()
        var unitCount: Int = 0
        val costGameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemName)

        // unitCount counts only top-level selections in each force, not nested ones.
        selections.forEach { (forceId, forceSelections) ->
            unitCount += forceSelections.size

            forceSelections.forEach { selection ->
                val selectionCost = calculateSelectionCost(selection, costGameSystem)
                totalCost.element += selectionCost
            }
        }
        // Add force-level costs
        roster?.forces?.forEach { force ->
            addForceLevelCosts(totalCost, costGameSystem, force)
        }

        // Calculate secondary totals
        var totalSecondaryCost = 0
        selections.forEach { (forceId, forceSelections) ->
            forceSelections.forEach { selection ->
                totalSecondaryCost += calculateSelectionSecondaryCost(
                    selection,
                    costGameSystem
                )
            }
        }

        // Get cost limits as a map of typeId to limit value
        val costLimitsByTypeId = roster?.costLimits?.filterIsInstance<CostLimitVO>()
            ?.associate { limit ->
                (limit.typeId to (limit.value.toIntOrNull() ?: -1))
            } ?: emptyMap()

        // Only the *primary* cost limit participates in the over-limit
        // comparison against totalCost (which is also primary). Matches
        // against the host system's primary cost display name.
        val costLimit = roster?.costLimits
            ?.filterIsInstance<CostLimitVO>()
            ?.firstOrNull { limit ->
                CostDisplay.matches(limit.name, costGameSystem, CostDisplay.Kind.Primary)
            }
            ?.value
            ?.toIntOrNull()
            ?.takeIf { it != -1 }

        // Check if over cost limit
        val isOverCostLimit = costLimit != null && costLimit > 0 && totalCost.element > costLimit

        // Per-force validation results
        val forceValidationResults: MutableMap<String, ValidationResult> = mutableMapOf()
        _state.value.forces.forEach { force ->
            validateForceRecursively(roster, forceValidationResults, force)
        }

        // Only validate if we have a roster, once the working selections stand in its forces
        val validationResult = roster?.let { costValidator.validateRoster(it) }

        // Roster-wide validation, using the top-level force's resources when available
        val rosterValidationResult: ValidationResult? = roster?.let { currentRoster ->
            val gs = gameSystem as? GameSystemVO
            // When gameSystem is not a GameSystemVO, rosterValidationResult stays null even if a
            // roster exists.
            gs?.let {
                val topLevelForce = currentRoster.forces?.firstOrNull()
                val topLevelResources = topLevelForce?.let { force -> getOrLoadResourcesForForce(force) }
                RosterValidator(it, topLevelResources).validate(currentRoster)
            }
        }

        // Update state
        val currentForces: List<ForceVO> = roster?.forces?.let { ArrayList(it) } ?: _state.value.forces

        // Forces come from a copy of the roster's forces when there is one. Otherwise the previous
        // state's forces are kept.
        _state.value = _state.value.copy(
            forces = currentForces,
            selectionsPerForce = selections.mapValues { it.value.toList() },
            totalCost = totalCost.element,
            costLimit = costLimit,
            costLimitsByTypeId = costLimitsByTypeId,
            totalSecondaryCost = totalSecondaryCost,
            unitCount = unitCount,
            validationResult = validationResult,
            isOverCostLimit = isOverCostLimit,
            forceValidationResults = forceValidationResults,
            rosterValidationResult = rosterValidationResult,
        )
    }


    /**
     * Adds the primary cost of a selection and all of its nested selections. For example, a parent
     * at 10 with children at 5 and 3 gives 18.
     */
    private fun calculateSelectionCost(
        selection: SelectionVO,
        gameSystem: GameSystem?
    ): Int {
        var cost = CostDisplay.sumCostValue(selection.costs, gameSystem, CostDisplay.Kind.Primary)
        selection.selections?.forEach { nestedSelection ->
            cost += calculateSelectionCost(nestedSelection, gameSystem)
        }
        return cost
    }

    /**
     * Sums the secondary cost of `selection` and its nested selections.
     */
    private fun calculateSelectionSecondaryCost(
        selection: SelectionVO,
        gameSystem: GameSystem?
    ): Int {
        var cost = CostDisplay.sumCostValue(selection.costs, gameSystem, CostDisplay.Kind.Secondary)
        selection.selections?.forEach { nestedSelection ->
            cost += calculateSelectionSecondaryCost(nestedSelection, gameSystem)
        }
        return cost
    }

    /**
     * Open, so subclasses can supply their own ids.
     */
    open fun generateId(): String = UUIDGenerator.generateId()

    /**
     * Log full details of a validation error being displayed to the user.
     */
    fun logValidationErrorDetails(error: ValidationError) {
        // Searches the selection tree for the selection the scope points at
        fun findSelection(scope: ValidationScope, selections: List<SelectionVO>?): SelectionVO? {
            // Non-Selection scopes never match. The search is depth-first, so a nested selection
            // is found before later siblings.
            val selectionId = (scope as? ValidationScope.Selection)?.selectionId ?: return null
            for (sel in selections ?: return null) {
                if (sel.id == selectionId) return sel
                val nested = findSelection(scope, sel.selections)
                if (nested != null) return nested
            }
            return null
        }

        ForcesLog.d("╔═══════════════════════════════════════════════════════════")
        ForcesLog.d("║ VALIDATION ERROR DETAIL (tapped)")
        ForcesLog.d("╠═══════════════════════════════════════════════════════════")
        ForcesLog.d("║ Message:        ${error.message}")
        ForcesLog.d("║ Severity:       ${error.severity}")
        ForcesLog.d("║ Constraint:     ${error.constraintType}")
        ForcesLog.d("║ Expected:       ${error.expected ?: "n/a"}")
        ForcesLog.d("║ Actual:         ${error.actual ?: "n/a"}")
        ForcesLog.d("║ Target ID:      ${error.targetId ?: "n/a"}")
        ForcesLog.d("║ Target Name:    ${error.targetName ?: "n/a"}")
        ForcesLog.d("║ Field Path:     ${error.fieldPath ?: "n/a"}")
        ForcesLog.d("║ Suggestion:     ${error.suggestion ?: "n/a"}")
        ForcesLog.d("║ Error ID:       ${error.id}")

        // Log scope details
        when (val scope = error.scope) {
            is ValidationScope.Roster -> {
                ForcesLog.d("║ Scope:          Roster")
            }

            is ValidationScope.Force -> {
                ForcesLog.d("║ Scope:          Force '${scope.forceName}' (id=${scope.forceId})")
            }

            is ValidationScope.Selection -> {
                ForcesLog.d("║ Scope:          Selection '${scope.selectionName}' (id=${scope.selectionId}, forceId=${scope.forceId})")
                // Look up the actual selection to get entryId, categories and children
                val currentState = _state.value
                val currentForces = currentState.forces
                var foundSel: SelectionVO? = null
                for (force in currentForces) {
                    // Forces are searched in order and the first match wins.
                    val sel = findSelection(scope, currentState.selectionsPerForce[force.id])
                    if (sel != null) {
                        foundSel = sel
                        break
                    }
                }
                if (foundSel != null) {
                    ForcesLog.d("║ ── Selection:   '${foundSel.name}' (entryId=${foundSel.entryId})")
                    ForcesLog.d("║    Categories:  ${foundSel.categories?.joinToString { it.name } ?: "none"}")
                    ForcesLog.d("║    Number:      ${foundSel.number}")
                    ForcesLog.d("║    Children:    ${foundSel.selections?.size ?: 0}")
                    foundSel.selections?.forEach { child ->
                        ForcesLog.d("║      - ${child.name} (entryId=${child.entryId}, entryGroupId=${child.entryGroupId}, number=${child.number})")
                        child.selections?.forEach { grandchild ->
                            ForcesLog.d("║        └ ${grandchild.name} (entryId=${grandchild.entryId}, entryGroupId=${grandchild.entryGroupId}, number=${grandchild.number})")
                        }
                    }
                } else {
                    ForcesLog.d("║ ── Selection NOT FOUND in roster (may have been removed)")
                }
            }

            is ValidationScope.Category -> {
                ForcesLog.d("║ Scope:          Category '${scope.categoryName}' (id=${scope.categoryId}, forceId=${scope.forceId})")
                // Log selections in this category for context
                val catState = _state.value
                val forceId = scope.forceId
                // Without a forceId, no category selections are listed.
                if (forceId != null) {
                    val categorySels = catState.selectionsPerForce[forceId] ?: emptyList()
                    val inCategory = categorySels.filter { sel ->
                        sel.categories?.any { it.entryId == scope.categoryId || it.id == scope.categoryId } ?: false
                    }
                    ForcesLog.d("║ ── Selections in category (${inCategory.size}):")
                    inCategory.forEach { sel ->
                        ForcesLog.d("║      - ${sel.name} (entryId=${sel.entryId}, number=${sel.number})")
                    }
                }
            }
        }

        ForcesLog.d("╚═══════════════════════════════════════════════════════════")
    }

    /**
     * How many more units are needed before AI suggestions become available (0 = already available).
     */
    fun unitsNeededForSuggestions(force: ForceVO): Int {
        val currentSelections = _state.value.selectionsPerForce[force.id] ?: emptyList()

        val actualUnits = filterUnitSelections(currentSelections).size

        // Example: 1 unit gives 2, and 5 units give 0. The result is never negative.
        return (3 - actualUnits).coerceAtLeast(0)
    }

    /**
     * Whether the current synergy suggestions are stale (units changed since last fetch).
     */
    fun isSynergyStale(force: ForceVO): Boolean {
        val currentState = _state.value
        // Suggestions only count as stale if they belong to this force, are non-empty and did not
        // come from an error.
        if (currentState.suggestionsForForce != force.id) return false
        if (currentState.synergySuggestions.isEmpty()) return false
        if (currentState.isSynergiesError) return false

        val currentSelections = currentState.selectionsPerForce[force.id] ?: emptyList()

        val unitCounts = filterUnitSelections.withCounts(currentSelections)

        if (unitCounts.size < 3) return false

        // Stale means the dedup would fetch now without a forced refresh, i.e. the unit set
        // differs from the last successful fetch.
        return synergyDedup.shouldFetch(force.id, unitCounts, false)
    }

    /**
     * Fetches synergy-scored unit suggestions for a force.
     * Dedupes via [SynergyFetchDedup]: keeps the current results when the unit set hasn't changed.
     */
    open fun fetchSynergySuggestionsForForce(force: ForceVO, forceRefresh: Boolean = false) {
        // With the flag off, the state is left untouched, including any earlier suggestions.
        if (!RemoteFeatureFlags.isEnabled("ai.unitsuggestions")) return

        val currentSelections = _state.value.selectionsPerForce[force.id] ?: emptyList()

        val unitCounts = filterUnitSelections.withCounts(currentSelections)

        // At least 3 distinct unit entries are needed. Below that, any in-flight fetch is
        // cancelled and the suggestions are cleared for this force.
        if (unitCounts.size < 3) {
            // Not enough units yet — no suggestions available
            synergyFetchJob?.cancel()
            // The dedup memory is cleared, so reaching 3 units again always triggers a fresh
            // fetch.
            synergyDedup.reset()
            _state.value = _state.value.copy(
                synergySuggestions = emptyList(),
                suggestionsForForce = force.id,
                isSynergiesLoading = false,
                isSynergiesError = false
            )
            return
        }

        // When the unit set is unchanged, the existing results are kept and the state only points
        // at this force.
        if (!synergyDedup.shouldFetch(force.id, unitCounts, forceRefresh)) {
            if (_state.value.suggestionsForForce != force.id) {
                _state.value = _state.value.copy(
                    suggestionsForForce = force.id
                )
            }
            return
        }

        // Loading and the target force are set before the launch, so the UI shows progress and the
        // result check below matches.
        _state.value = _state.value.copy(
            isSynergiesLoading = true,
            isSynergiesError = false,
            suggestionsForForce = force.id
        )
        // Only one fetch is in flight at a time. A newer request cancels the older one.
        synergyFetchJob?.cancel()
        synergyFetchJob = viewModelScope.coroutineScope.launch {
            try {
                // currentSelections was read before launch, so the request uses the roster as it
                // was when this was called.
                val suggestions = fetchSynergySuggestionsUseCase(gameSystemName, currentSelections, 5)
                // Another force may have taken over suggestionsForForce without cancelling this
                // job (the dedup path below only retargets the state), so results are applied only
                // if this force is still the target.
                if (_state.value.suggestionsForForce == force.id) {
                    // The unit set is recorded only after a successful fetch, so a failed fetch is
                    // retried on the next call instead of being deduped away.
                    synergyDedup.recordSuccess(force.id, unitCounts)
                    _state.value = _state.value.copy(
                        synergySuggestions = suggestions,
                        isSynergiesLoading = false,
                        isSynergiesError = false
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Suggestions are cleared on failure, so results from an earlier unit set are not
                // shown beside the error flag.
                if (_state.value.suggestionsForForce == force.id) {
                    _state.value = _state.value.copy(
                        isSynergiesLoading = false,
                        isSynergiesError = true,
                        synergySuggestions = emptyList()
                    )
                }
            }
        }
    }

    fun dataIssueLaunchForSelection(forceId: String, selectionId: String,
                                    repository: Repository?,
                                    validationMessage: String? = null
    ): DataIssueLaunch? {
        // _state and gameSystemName must be initialised before this is called, or an
        // UninitializedPropertyAccessException is thrown.
        val state = _state.value
        return DataIssueContextFactory.forSelection(
            state.forces,
            state.selectionsPerForce,
            forceId,
            selectionId,
            dataIssueGameSystemId(),
            gameSystemName,
            repository,
            validationMessage,
        )
    }

    fun dataIssueLaunchForForce(forceId: String,
                                repository: Repository?,
                                validationMessage: String? = null,
                                searchTerm: String? = null
    ): DataIssueLaunch? {
        val state = _state.value
        return DataIssueContextFactory.forForce(
            state.forces,
            forceId,
            dataIssueGameSystemId(),
            gameSystemName,
            repository,
            validationMessage,
            searchTerm,
        )
    }

    /**
     * The loaded game system's id is preferred, then the roster's; this is null when neither is
     * available.
     */
    private fun dataIssueGameSystemId(): String? =
        (gameSystem as? GameSystemVO)?.id ?: roster?.gameSystemId

    /**
     * Removes the force with [forceId] from its parent's child list and returns the parent paired
     * with the removed force, or null if [forceId] isn't found under [forces].
     */
    private fun removeChildForceDetach(forceId: String, forces: List<ForceVO>?): Pair<ForceVO, ForceVO>? {
        forces.orEmpty().forEach { force ->
            val children = force.forces
            val childIndex = children?.indexOfFirst { it.id == forceId } ?: -1
            // The parent's own child list is searched before going deeper, and the first match is
            // removed from it, which changes that force in place.
            if (children != null && childIndex >= 0) {
                return force to children.removeAt(childIndex)
            }
            removeChildForceDetach(forceId, force.forces)?.let { return it }
        }
        return null
    }

    /** `force`'s own id plus every nested child force id, depth-first. */
    private fun removeChildForceIds(force: ForceVO): List<String> =
        listOf(force.id) + (force.forces.orEmpty()).flatMap(::removeChildForceIds)

    private fun findForceEntry(force: ForceVO, candidates: Iterable<*>?): ForceEntryVO? {
        candidates?.forEach { candidate ->
            val fe = candidate as? ForceEntryVO ?: return@forEach
            // Forces are matched on entryId, searching nested force entries depth-first.
            // Candidates that are not ForceEntryVO are skipped.
            if (fe.id == force.entryId) return fe
            findForceEntry(force, fe.forceEntries?.asIterable())?.let { return it }
        }
        return null
    }

    /** Loads the editing resources for [force] and every nested child force. */
    private fun rehydrateRecursively(force: ForceVO) {
        getOrLoadResourcesForForce(force)
        force.forces?.forEach { rehydrateRecursively(it) }
    }

    /**
     * Recursively adds [force]'s own primary cost plus every nested child force's to [totalCost].
     */
    private fun addForceLevelCosts(totalCost: Ref.IntRef, costGameSystem: GameSystem?, force: ForceVO) {
        // The IntRef carries the running total through the recursion.
        totalCost.element += CostDisplay.sumCostValue(
            force.costs, costGameSystem, CostDisplay.Kind.Primary,
        )
        force.forces?.forEach { addForceLevelCosts(totalCost, costGameSystem, it) }
    }

    private fun validateForceRecursively(currentRoster: RosterVO?, forceValidationResults: MutableMap<String, ValidationResult>, force: ForceVO) {
        // The working selections replace the force's own list, as a copy, before rehydration and
        // validation. A force with no entry in the map keeps the selections it already had.
        selections[force.id]?.let {
            force.selections = ArrayList(it)
        }

        val resources = getOrLoadResourcesForForce(force)
        // With no resources or no roster this force is not validated, but its child forces are
        // still visited below.
        if (resources != null && currentRoster != null) {
            ProfileRehydrator.rehydrateForce(force, resources, currentRoster)
            val forceEntry = getForceEntryForForce(force, resources)
            val forceValidator = ForceValidator(resources)
            val forceResult = forceValidator.validate(force, forceEntry, currentRoster)
            // Only failing results are recorded, so a missing key means the force passed or was
            // skipped.
            if (!forceResult.isValid) forceValidationResults[force.id] = forceResult
        }

        force.forces?.forEach { childForce ->
            validateForceRecursively(currentRoster, forceValidationResults, childForce)
        }
    }

    private fun findSelection(scope: ValidationScope, selections: List<SelectionVO>?): SelectionVO? {
        selections?.forEach { sel ->
            if (sel.id == (scope as ValidationScope.Selection).selectionId) return sel
            findSelection(scope, sel.selections)?.let { return it }
        }
        return null
    }

    private fun toSelectionEntryVO(resources: RosterEditingResources, selection: SelectionVO): SelectionEntryVO? {
        // Look up by the last "::"-separated segment of the entry id.
        val leafEntryId = selection.entryId.split("::").lastOrNull() ?: selection.entryId
        return resources.sharedSelectionEntries[leafEntryId] ?: resources.rootSelectionEntries[leafEntryId]
    }

    private fun inForceSelectionsTotal(workingForces: List<ForceVO>, costTypeId: String): Double =
        workingForces.sumOf { CostFieldTotals.inForceSelections(it, costTypeId) }

    /**
     * Sums `costTypeId` over the selections whose primary category is [categoryId], in [force]
     * alone or in all [workingForces] when [includeChildForces] is set. Without
     * [includeChildSelections] the costs of each selection's child selections are left out.
     */
    private fun categorySelectionCost(workingForces: List<ForceVO>, force: ForceVO,
                                      categoryId: String, costTypeId: String,
                                      includeChildSelections: Boolean,
                                      includeChildForces: Boolean): Double {
        // With includeChildForces every working force is summed, not just the forces nested under
        // force.
        val scopeForces = if (includeChildForces) workingForces else listOf(force)
        return scopeForces.sumOf { scopeForce ->
            val primaryLinked = (scopeForce.selections.orEmpty()).filter { sel ->
                sel.categories?.any { it.entryId == categoryId && it.primary == "true" } == true
            }
            primaryLinked.sumOf { sel ->
                if (includeChildSelections) {
                    CostFieldTotals.inSelectionTree(sel, costTypeId)
                } else {
                    // The direct children's total is subtracted from the selection's own total, so
                    // if a selection totals 50 and its child selections total 20, it contributes
                    // 30.
                    CostFieldTotals.inSelections(listOf(sel), costTypeId) -
                        CostFieldTotals.inSelections(sel.selections, costTypeId)
                }
            }
        }
    }

    private fun categoryLabel(it: CategoryVO): CharSequence = "${it.name} (${it.entryId})"
}
