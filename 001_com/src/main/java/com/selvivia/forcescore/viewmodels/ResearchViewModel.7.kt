package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.helpers.CatalogueNameHelper
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.research.ResearchCatalogueOption
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.GenericUnitFactory
import com.selvivia.forcesmodels.missions.W40k11eMissionAction
import com.selvivia.forcesmodels.missions.W40k11eObjective
import com.selvivia.forcesmodels.repository.Repository
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

open class ResearchViewModel : ViewModel() {

    /**
     * Stored JSON with extra keys or loose syntax still decodes, instead of falling back to
     * defaults.
     */
    private val gameDatacardsJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Formats a list of objectives for rule-card display.
     * Each objective produces a paragraph: name + when + bullet lines for scoring lines.
     * Returns null if the list is empty or the result is blank.
     */
    private fun formatObjectives(objectives: List<W40k11eObjective>): String? {
        if (objectives.isEmpty()) return null
        val result = objectives.joinToString("\n\n") { obj ->
            buildString {
                if (obj.name.isNotBlank()) append(obj.name)
                if (obj.whenText.isNotBlank()) {
                    // The separator is added only after a non-blank name. A lone whenText starts
                    // the paragraph, e.g. "Hold — End of turn\n• 2VP".
                    if (isNotEmpty()) append(" — ")
                    append(obj.whenText)
                }
                obj.scoring.forEach { line ->
                    append("\n• ")
                    append(line)
                }
            }
        }
        // Objectives with blank name, when and scoring give empty paragraphs, leaving only "\n\n"
        // separators. ifBlank turns that into null.
        return result.ifBlank { null }
    }

    /**
     * Formats a list of W40k11eMissionAction entries, separated by blank lines.
     *
     * @param actions List of W40k11eMissionAction objects to format
     * @return Formatted string, or null if the list is empty or the result is blank
     */
    private fun formatActions(actions: List<W40k11eMissionAction>): String? {
        if (actions.isEmpty()) return null
        return actions.joinToString("\n\n") { action -> formatAction(action) }.ifBlank { null }
    }


    fun selectUnit(result: SearchResult) {
        viewModelScope.coroutineScope.launch {
            // State is read only after construction finishes, so the repository check below sees
            // the state at that moment, not at call time.
            val (unit, resources) = constructUnit(result)

            // Preselect faction metadata for BSData catalogues.
            // For single-catalogue systems (like 40k with one faction per catalogue) the
            // catalogue name IS the faction name.  For multi-catalogue systems (Imperial Armour)
            // the catalogue covers many factions; fall back to the repository's displayName so
            // the display is at least coherent rather than a raw IA catalogue ID.
            val preselectedFaction: String?
            val preselectedFactionSupplement: String?

            if (_state.value.selectedRepository?.apiServer == ApiServer.BSDATA) {
                // With one catalogue or none, the catalogue name is the faction. Otherwise the
                // repository display name is used, with " Resources" removed only when it ends
                // with it, so "Foo Resources" becomes "Foo".
                preselectedFaction = if (_state.value.totalCatalogues <= 1) {
                    result.catalogueName
                } else {
                    _state.value.selectedRepository?.displayName?.removeSuffix(" Resources")
                }
                // For BSData repositories the supplement is always the catalogue name, whatever
                // the catalogue count.
                preselectedFactionSupplement = result.catalogueName
            } else {
                preselectedFaction = null
                preselectedFactionSupplement = null
            }

            _state.value = _state.value.copy(
                selectedUnit = unit,
                currentResources = resources,
                selectedFaction = preselectedFaction,
                selectedFactionSupplement = preselectedFactionSupplement
            )
        }
    }

    /**
     * Constructs the unit and its resources for a search result.
     * Uses the catalogue ID stored in the search result.
     */
    private suspend fun constructUnit(result: SearchResult): Pair<GenericUnit?, RosterEditingResources> {
        // Catalogue and game system loads run on the IO dispatcher, away from the caller's thread.
        return withContext(Dispatchers.IO) {
            // Use catalogue ID from search result
            val catalogue = bsDataRawRepository.getCataloguePublic(result.catalogueId)

            // Load the game system for resources
            val gameSystem = bsDataRawRepository.getGameSystem(_state.value.selectedGameSystemFilename!!)

            // Generate MessageID for this import
            val groupId = BsdUuidGenerator.generateUuid()
            // The selection gets its own id, separate from the resources' message id.
            val unitSelectionId = BsdUuidGenerator.generateUuid()

            // Create a SelectionVO structure with the selected unit
            val selectionVo = SelectionVO(
                id = unitSelectionId,
                entryId = result.entryId,
                type = "unit",
                name = result.unitName,
                number = "1",
                modelId = "",
                category = "",
                costs = emptyList(),
                selections = emptyList(),
                entries = emptyList(),
                tags = SelectionTags(emptyList()),
                forces = emptyList(),
                profiles = emptyList(),
                rules = emptyList(),
                enhancements = null,
                customNotes = null,
                representedBy = null,
                librarySelection = null
            )

            // Create resources
            val resources = RosterEditingResources(
                messageId = groupId,
                gameSystem = gameSystem
            )

            val unit = buildGenericUnitForGameSystem(selectionVo, gameSystem, resources)

            Pair(unit, resources)
        }
    }

    /**
     * Creates a GenericUnit for the given game system via [GenericUnitFactory].
     */
    private fun buildGenericUnitForGameSystem(
        selection: SelectionVO,
        gameSystem: GameSystemVO,
        resources: RosterEditingResources
    ): GenericUnit? {
        // Factory lookup is keyed by the game system name and may return null.
        return GenericUnitFactory.create(gameSystem.name, selection, resources)
    }

    fun reconfigureSelectedUnit(updatedSelection: SelectionVO) {
        // When there are no resources, or the unit can't be built, the current unit is left
        // unchanged.
        val resources = _state.value.currentResources ?: return
        buildUnit(updatedSelection, resources)?.let { newUnit ->
            _state.value = _state.value.copy(selectedUnit = newUnit)
        }
    }

    fun buildUnit(selection: SelectionVO, resources: RosterEditingResources): GenericUnit? {
        // Builds against cachedGameSystem, not the game system loaded in constructUnit. It returns
        // null while nothing is cached.
        val gameSystemModel = cachedGameSystem ?: return null
        return buildGenericUnitForGameSystem(selection, gameSystemModel, resources)
    }

    fun clearSelectedUnit() {
        _state.value = _state.value.copy(
            selectedUnit = null,
            currentResources = null,
            selectedSearchResult = null
        )
    }

    fun clearError() {
        // Also drops the selected unit and resources, but keeps selectedSearchResult, unlike
        // clearSelectedUnit.
        _state.value = _state.value.copy(
            isLoading = false,
            selectedUnit = null,
            currentResources = null,
            errorMessage = null
        )
    }

    /**
     * Add or remove a catalogue from the filter (multi-selection toggle).
     *
     * @param catalogueName Catalogue name to toggle
     */
    fun toggleCatalogueFilter(catalogueName: String) {
        val currentSelected = _state.value.selectedCatalogues
        val newSelected = if (catalogueName in currentSelected) {
            currentSelected - catalogueName
        } else {
            currentSelected + catalogueName
        }
        // State must be updated first, because persisting and searching both read the filters from
        // _state.
        _state.value = _state.value.copy(selectedCatalogues = newSelected)
        persistCurrentFilters()
        searchUnits(_state.value.searchQuery)
    }

    /**
     * Set catalogue filters to a specific set of catalogues.
     *
     * @param catalogues Set of catalogue names to filter by (empty = show all)
     */
    fun setCatalogueFilters(catalogues: Set<String>) {
        // Stores and persists only. Unlike toggle and clear, the search is not rerun here.
        _state.value = _state.value.copy(selectedCatalogues = catalogues)
        persistCurrentFilters()
    }

    /**
     * Clear all catalogue filters (reset to unfiltered/show all).
     */
    fun clearCatalogueFilters() {
        _state.value = _state.value.copy(selectedCatalogues = emptySet())
        persistCurrentFilters()
        searchUnits(_state.value.searchQuery)
    }

    fun setHideLegends(enabled: Boolean) {
        _state.value = _state.value.copy(hideLegends = enabled)
        persistCurrentFilters()
        searchUnits(_state.value.searchQuery)
    }

    fun setHideCrucible(enabled: Boolean) {
        _state.value = _state.value.copy(hideCrucible = enabled)
        persistCurrentFilters()
        searchUnits(_state.value.searchQuery)
    }

    /**
     * Removes Legends and Crucible units when the matching filters are enabled.
     *
     * @param units List of all units
     * @return Filtered units (or the originals if no filter is active)
     */
    private fun applyCustomFilters(units: List<CatalogueUnit>): List<CatalogueUnit> {
        var filteredUnits = units

        if (_state.value.hideLegends) {
            // Case-insensitive substring match, so "Foo [legends]" is removed too. Both filters
            // can apply in turn.
            filteredUnits = filteredUnits.filter { !it.name.contains("[Legends]", ignoreCase = true) }
        }
        if (_state.value.hideCrucible) {
            filteredUnits = filteredUnits.filter { !it.name.contains("[Crucible]", ignoreCase = true) }
        }

        return filteredUnits
    }

    /**
     * Storage key for a repository's research filter prefs: the game system filename,
     * or the repository name when there is none.
     */
    private fun researchFilterKey(repository: Repository, gameSystemFilename: String?): String =
        gameSystemFilename ?: repository.name

    /**
     * Any decode failure, including an empty or malformed stored string, yields an empty map. A
     * later persist then writes back only the current key.
     */
    private fun loadAllResearchFilterPrefs(): Map<String, ResearchFilterPrefs> =
        runCatching {
            gameDatacardsJson.decodeFromString(
                MapSerializer(String.serializer(), ResearchFilterPrefs.serializer()),
                settingsRepository.researchFilters.value
            )
        }.getOrElse { emptyMap() }

    /** Returns the saved filter prefs for [key], or defaults if none are saved. */
    private fun loadResearchFilterPrefs(key: String): ResearchFilterPrefs =
        loadAllResearchFilterPrefs()[key] ?: ResearchFilterPrefs()

    private fun persistCurrentFilters() {
        // With no repository selected, nothing is saved.
        val repo = _state.value.selectedRepository ?: return
        val key = researchFilterKey(repo, _state.value.selectedGameSystemFilename)
        // Re-reads every saved entry and replaces only this key, so filter prefs stored for other
        // game systems or repositories are kept.
        val updated = loadAllResearchFilterPrefs() + (key to ResearchFilterPrefs(
            selectedCatalogues = _state.value.selectedCatalogues,
            hideLegends = _state.value.hideLegends,
            hideCrucible = _state.value.hideCrucible
        ))
        // Encoding or storage failures are swallowed, so the in-memory filters stay applied even
        // if they aren't saved.
        runCatching {
            settingsRepository.setResearchFilters(
                gameDatacardsJson.encodeToString(
                    MapSerializer(String.serializer(), ResearchFilterPrefs.serializer()),
                    updated
                )
            )
        }
    }

    fun showCatalogueFilterSheet() {
        _state.value = _state.value.copy(showCatalogueFilter = true)
    }

    fun hideCatalogueFilterSheet() {
        _state.value = _state.value.copy(showCatalogueFilter = false)
    }

    fun toggleCatalogueFilterSheet() {
        _state.value = _state.value.copy(showCatalogueFilter = !_state.value.showCatalogueFilter)
    }

    private fun updateAvailableCatalogues() {
        // Keys are the distinct names in catalogueUnits. Each count is how many units share that
        // name, so the "?: 0" fallback below is never reached.
        val unitCountByName = catalogueUnits.groupingBy { it.name }.eachCount()
        val sorted = unitCountByName.keys.sortedWith(::compareCatalogues)
        val options = sorted.map { name ->
            ResearchCatalogueOption(
                name = name,
                displayName = CatalogueNameHelper.displayName(name),
                unitCount = unitCountByName[name] ?: 0
            )
        }
        _state.value = _state.value.copy(
            availableCatalogues = sorted,
            availableCatalogueOptions = options
        )
        ForcesLog.d("ResearchViewModel: Updated available catalogues: ${sorted.size} catalogues")
    }

    companion object
}
