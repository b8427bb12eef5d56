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
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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
                    entryLink = unitEntry.entryLink,
                    resources = resources,
                    selectionEntry = unitEntry.selectionEntry,
                    catalogue = catalogue ?: CatalogueVO(),
                    linkedCatalogues = linkedCatalogues,
                    forceEntry = forceEntry,
                    currentForceSelections = forceSelections,
                )
            } else {
                SelectionConstructor.construct(
                    selectionEntry = unitEntry.selectionEntry,
                    resources = resources,
                    catalogue = catalogue ?: CatalogueVO(),
                    linkedCatalogues = linkedCatalogues,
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

}
