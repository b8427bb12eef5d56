/*
 * Holds the state for picking a mission setup: deployment maps, primary missions and secondary
 * missions are loaded as pipe-separated text from a cache or the network, parsed into lists and
 * exposed as read-only state flows. Alongside them sit the current selections, search results,
 * loading flag and error message. loadData chooses between cache and network, refreshes the
 * filtered lists and reapplies the saved map choice, so initialize or loadData must run before the
 * lists hold anything. Public actions launch coroutines in the view model scope and write the
 * private mutable flows, while the filtered lists change only through applyFilters. The chosen
 * mission pack is persisted through the cache manager and decides whether secondary missions may
 * share a category.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.MissionsCacheManager
import com.selvivia.forcesmodels.missions.MissionsNetworkService
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.missions.SecondaryMissionData
import com.selvivia.forcesmodels.network.NetworkException
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * SharedViewModel for the Missions feature using KMP ObservableViewModel.
 * This manages the state and business logic for mission selection and display.
 */
open class MissionsViewModel : ViewModel() {
    // Services
    private val networkService = MissionsNetworkService()
    /**
     * Declared before the selection flows because _selectedMissionPack reads the saved pack
     * through this manager during construction, and property initializers run top to bottom.
     */
    private val cacheManager = MissionsCacheManager()
    
    // State flows for various data
    private val _deploymentMaps = MutableStateFlow<List<DeploymentMapData>>(emptyList())
    /**
     * Each public flow is a read-only view of the private mutable flow above it, so only this
     * class writes values. The annotation has KMP-NativeCoroutines expose the flow to Swift as an
     * observable property.
     */
    @NativeCoroutinesState
    val deploymentMaps: StateFlow<List<DeploymentMapData>> = _deploymentMaps.asStateFlow()
    
    private val _primaryMissions = MutableStateFlow<List<PrimaryMissionData>>(emptyList())
    @NativeCoroutinesState
    val primaryMissions: StateFlow<List<PrimaryMissionData>> = _primaryMissions.asStateFlow()
    
    private val _secondaryMissions = MutableStateFlow<List<SecondaryMissionData>>(emptyList())
    @NativeCoroutinesState
    val secondaryMissions: StateFlow<List<SecondaryMissionData>> = _secondaryMissions.asStateFlow()
    
    // Selection state
    private val _selectedMissionPack = MutableStateFlow(loadMissionPackPreference())
    @NativeCoroutinesState
    val selectedMissionPack: StateFlow<MissionPack> = _selectedMissionPack.asStateFlow()
    
    /**
     * Null means no map is chosen. The user, random generation, or loadPreferences after each load
     * sets it.
     */
    private val _selectedDeploymentMap = MutableStateFlow<DeploymentMapData?>(null)
    @NativeCoroutinesState
    val selectedDeploymentMap: StateFlow<DeploymentMapData?> = _selectedDeploymentMap.asStateFlow()
    
    private val _selectedPrimaryMission = MutableStateFlow<PrimaryMissionData?>(null)
    @NativeCoroutinesState
    val selectedPrimaryMission: StateFlow<PrimaryMissionData?> = _selectedPrimaryMission.asStateFlow()
    
    /**
     * Holds at most three entries when changed through addSecondaryMission or
     * generateRandomMission, kept in the order they were added.
     */
    private val _selectedSecondaryMissions = MutableStateFlow<List<SecondaryMissionData>>(emptyList())
    @NativeCoroutinesState
    val selectedSecondaryMissions: StateFlow<List<SecondaryMissionData>> = _selectedSecondaryMissions.asStateFlow()
    
    // Random mission state
    private val _randomMissionEnabled = MutableStateFlow(false)
    /**
     * A flag for the UI only. Turning it on also rolls a new random setup through
     * toggleRandomMission.
     */
    @NativeCoroutinesState
    val randomMissionEnabled: StateFlow<Boolean> = _randomMissionEnabled.asStateFlow()
    
    // UI state
    private val _isLoading = MutableStateFlow(false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    /**
     * Null when no problem is pending. loadData clears it at the start, while the selection
     * actions set it without ever clearing it.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    /**
     * True once a parse of cached or downloaded data has assigned the lists, even if they came out
     * empty. Only loadData catching an exception sets it back to false.
     */
    private val _hasData = MutableStateFlow(false)
    @NativeCoroutinesState
    val hasData: StateFlow<Boolean> = _hasData.asStateFlow()
    
    /**
     * Readable text from the cache manager, refreshed after each load. clearCache writes the
     * initial text back.
     */
    private val _lastUpdateTime = MutableStateFlow<String>("Never")
    @NativeCoroutinesState
    val lastUpdateTime: StateFlow<String> = _lastUpdateTime.asStateFlow()
    
    // Search state
    private val _searchQuery = MutableStateFlow("")
    @NativeCoroutinesState
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    
    /**
     * The full lists when the search query is empty, otherwise the matching subset. They go stale
     * unless applyFilters runs after the source lists or the query change.
     */
    private val _filteredPrimaryMissions = MutableStateFlow<List<PrimaryMissionData>>(emptyList())
    @NativeCoroutinesState
    val filteredPrimaryMissions: StateFlow<List<PrimaryMissionData>> = _filteredPrimaryMissions.asStateFlow()
    
    private val _filteredSecondaryMissions = MutableStateFlow<List<SecondaryMissionData>>(emptyList())
    @NativeCoroutinesState
    val filteredSecondaryMissions: StateFlow<List<SecondaryMissionData>> = _filteredSecondaryMissions.asStateFlow()
    
    /**
     * Initialize the view model and load data.
     */
    fun initialize() {
        // Same as loadData with forceRefresh false, so cached data is used whenever the cache
        // manager reports some.
        loadData()
    }
    
    /**
     * Load mission data from cache or network.
     */
    fun loadData(forceRefresh: Boolean = false) {
        // Runs asynchronously: the call returns at once and results arrive through the flows.
        // Overlapping calls each run their own load.
        viewModelScope.coroutineScope.launch {
            try {
                // The loading flag is set inside try so the finally block always resets it.
                // Clearing the old message first means any error seen afterwards belongs to this
                // load.
                _isLoading.value = true
                _errorMessage.value = null
                
                // Check cache first
                if (!forceRefresh && cacheManager.hasCachedData()) {
                    loadFromCache()
                } else {
                    downloadDataFromNetwork()
                }
                
                // Update last update time
                _lastUpdateTime.value = cacheManager.getTimeSinceLastUpdate()
                
                // Apply saved preferences
                loadPreferences()
                
            } catch (e: Exception) {
                // Only exceptions that escape both helpers land here. A NetworkException from the
                // download is handled inside downloadDataFromNetwork and does not reset hasData.
                _errorMessage.value = "Failed to load mission data: ${e.message}"
                _hasData.value = false
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Load data from cache.
     */
    private suspend fun loadFromCache() {
        // Destructured into three strings in the order maps, primary, secondary. A null result
        // falls through to the network path instead.
        val cachedData = cacheManager.getCachedData()
        if (cachedData != null) {
            val (mapsCSV, primaryCSV, secondaryCSV) = cachedData
            
            // Parse CSV data
            _deploymentMaps.value = parseDeploymentMapsCsv(mapsCSV)
            _primaryMissions.value = parsePrimaryMissionsCsv(primaryCSV)
            _secondaryMissions.value = parseSecondaryMissionsCsv(secondaryCSV)
            
            _hasData.value = true
            // Keeps the filtered lists the search UI reads in step with the freshly parsed lists
            // under the current query.
            applyFilters()
        } else {
            downloadDataFromNetwork()
        }
    }
    
    /**
     * Download data from network.
     */
    private suspend fun downloadDataFromNetwork() {
        // Only NetworkException is caught here. Any other failure, including one from caching,
        // propagates to loadData.
        try {
            // Download all data
            val (mapsCSV, primaryCSV, secondaryCSV) = networkService.downloadAllData()
            
            // Cache the downloaded data
            cacheManager.cacheData(mapsCSV, primaryCSV, secondaryCSV)
            
            // Parse CSV data
            _deploymentMaps.value = parseDeploymentMapsCsv(mapsCSV)
            _primaryMissions.value = parsePrimaryMissionsCsv(primaryCSV)
            _secondaryMissions.value = parseSecondaryMissionsCsv(secondaryCSV)
            
            _hasData.value = true
            applyFilters()
            
        } catch (e: NetworkException) {
            // The message stays set even when the cache fallback below fills the lists, so the UI
            // can show both the data and the network problem.
            _errorMessage.value = e.message
            // Try to load from cache as fallback
            if (cacheManager.hasCachedData()) {
                // The fallback runs only when cached text exists, so a load with no cache leaves
                // the lists as they were.
                loadFromCache()
            }
        }
    }
    
    /**
     * Select a mission pack (tournament rules).
     */
    fun selectMissionPack(pack: MissionPack) {
        viewModelScope.coroutineScope.launch {
            // Stored before the branch, so the choice persists and affects canAddSecondaryMission
            // even for packs that load nothing.
            _selectedMissionPack.value = pack
            saveMissionPackPreference(pack)
            
            // Only CHAPTER_APPROVED_2025_26 reloads, using the non-forced path. The other packs
            // keep whatever lists are loaded and only set errorMessage.
            when (pack) {
                MissionPack.CHAPTER_APPROVED_2025_26 -> loadData()
                MissionPack.LEVIATHAN -> {
                    _errorMessage.value = "Leviathan missions not yet available"
                }
                MissionPack.PARIAH_NEXUS -> {
                    _errorMessage.value = "Pariah Nexus missions not yet available"
                }
                MissionPack.CUSTOM -> {
                    _errorMessage.value = "Custom missions coming soon"
                }
            }
        }
    }
    
    /**
     * Select a deployment map.
     */
    fun selectDeploymentMap(map: DeploymentMapData?) {
        viewModelScope.coroutineScope.launch {
            _selectedDeploymentMap.value = map
            // Persists the id, or null when the selection is cleared, so loadPreferences can
            // restore the same map after the next load.
            cacheManager.savePreferredDeploymentMap(map?.id)
        }
    }
    
    /**
     * Select primary mission.
     */
    fun selectPrimaryMission(mission: PrimaryMissionData?) {
        viewModelScope.coroutineScope.launch {
            // Not persisted, unlike the deployment map, so it lasts only as long as this view
            // model.
            _selectedPrimaryMission.value = mission
        }
    }
    
    /**
     * Add a secondary mission (max 3).
     */
    fun addSecondaryMission(mission: SecondaryMissionData) {
        viewModelScope.coroutineScope.launch {
            // Works on a copy and assigns a new list, since a StateFlow emits only when the
            // assigned value differs from the current one.
            val current = _selectedSecondaryMissions.value.toMutableList()
            // A duplicate is ignored silently while there is room. For example, with two chosen
            // and one of them added again, nothing changes and no message is set.
            if (current.size < 3 && !current.contains(mission)) {
                // Check for category conflicts
                if (canAddSecondaryMission(mission, current)) {
                    current.add(mission)
                    _selectedSecondaryMissions.value = current
                } else {
                    _errorMessage.value = "Cannot add mission: category conflict or restriction"
                }
            } else if (current.size >= 3) {
                // Reached at three or more entries, so adding a duplicate at three also gets this
                // message.
                _errorMessage.value = "Maximum 3 secondary missions allowed"
            }
        }
    }
    
    /**
     * Remove a secondary mission.
     */
    fun removeSecondaryMission(mission: SecondaryMissionData) {
        viewModelScope.coroutineScope.launch {
            val current = _selectedSecondaryMissions.value.toMutableList()
            // remove drops the first equal element. Removing a mission that is not selected
            // reassigns an equal list, which the StateFlow does not re-emit.
            current.remove(mission)
            _selectedSecondaryMissions.value = current
        }
    }
    
    /**
     * Clear all selected secondary missions.
     */
    fun clearSecondaryMissions() {
        viewModelScope.coroutineScope.launch {
            _selectedSecondaryMissions.value = emptyList()
        }
    }
    
    /**
     * Generate random mission (deployment map + missions).
     */
    fun generateRandomMission() {
        viewModelScope.coroutineScope.launch {
            // Both lists must be non-empty because random() throws on an empty list. Secondaries
            // are optional.
            if (_deploymentMaps.value.isNotEmpty() && _primaryMissions.value.isNotEmpty()) {
                // Select random deployment map
                _selectedDeploymentMap.value = _deploymentMaps.value.random()
                
                // Select random primary mission
                _selectedPrimaryMission.value = _primaryMissions.value.random()
                
                // Select 3 random secondary missions (different categories if possible)
                if (_secondaryMissions.value.isNotEmpty()) {
                    // Grouping by category and taking one mission from up to three shuffled groups
                    // gives distinct categories first. groupBy never yields an empty group, so
                    // randomOrNull always returns a mission here.
                    val categories = _secondaryMissions.value.groupBy { it.category }
                    val selected = mutableListOf<SecondaryMissionData>()
                    
                    // Try to pick from different categories
                    categories.values.shuffled().take(3).forEach { categoryMissions ->
                        categoryMissions.randomOrNull()?.let { selected.add(it) }
                    }
                    
                    // If we don't have 3 yet, pick randomly from the remaining missions
                    for (random in _secondaryMissions.value.shuffled()) {
                        // Stops once three are chosen, which the first pass already reaches when
                        // there are at least three categories.
                        if (selected.size >= 3) break
                        // Under CHAPTER_APPROVED_2025_26 this top-up may repeat categories until
                        // three are picked. Other packs reject any category already used, so with
                        // only two categories they end with two missions.
                        if (!selected.contains(random) && canAddSecondaryMission(random, selected)) {
                            selected.add(random)
                        }
                    }
                    
                    // Replaces the previous secondaries entirely. When no secondaries are loaded,
                    // the old selection is kept, and the random map is never saved as a
                    // preference.
                    _selectedSecondaryMissions.value = selected
                }
            } else {
                _errorMessage.value = "No mission data available"
            }
        }
    }
    
    /**
     * Toggle random mission mode.
     */
    fun toggleRandomMission(enabled: Boolean) {
        viewModelScope.coroutineScope.launch {
            // The setup is rolled in a separately launched coroutine. Turning the flag off leaves
            // the selections as they are.
            _randomMissionEnabled.value = enabled
            if (enabled) {
                generateRandomMission()
            }
        }
    }
    
    /**
     * Search missions by query.
     */
    fun search(query: String) {
        viewModelScope.coroutineScope.launch {
            _searchQuery.value = query
            // Filters against the lists already loaded. A query set before data arrives still
            // applies, because each load ends by calling applyFilters.
            applyFilters()
        }
    }
    
    /**
     * Get mission summary for display.
     */
    fun getMissionSummary(): String {
        // Reads the current flow values directly, so the result is a snapshot and does not update
        // on its own.
        val map = _selectedDeploymentMap.value?.name ?: "No map selected"
        val primary = _selectedPrimaryMission.value?.name ?: "No primary mission"
        val secondaries = _selectedSecondaryMissions.value.joinToString(", ") { it.name }
        
        return buildString {
            appendLine("Deployment: $map")
            appendLine("Primary: $primary")
            // For example, secondaries named A and B give the line "Secondaries: A, B". With none
            // selected, the line is left out.
            if (secondaries.isNotEmpty()) {
                appendLine("Secondaries: $secondaries")
            }
        }
    }
    
    /**
     * Export mission selection.
     */
    fun exportMissionSelection(): String {
        return buildString {
            appendLine("=== Mission Selection ===")
            // Shows the enum name with underscores as spaces, so CHAPTER_APPROVED_2025_26 becomes
            // "CHAPTER APPROVED 2025 26".
            appendLine("Mission Pack: ${_selectedMissionPack.value.name.replace('_', ' ')}")
            appendLine()
            
            // Each section appears only when its selection is non-null and ends with a blank line.
            // Optional fields such as description and scoring are skipped when null.
            _selectedDeploymentMap.value?.let { map ->
                appendLine("Deployment Map: ${map.name}")
                map.description?.let { appendLine("  $it") }
                appendLine()
            }
            
            _selectedPrimaryMission.value?.let { mission ->
                appendLine("Primary Mission: ${mission.name}")
                appendLine("  ${mission.description}")
                mission.scoringMethod?.let { appendLine("  Scoring: $it") }
                appendLine()
            }
            
            if (_selectedSecondaryMissions.value.isNotEmpty()) {
                appendLine("Secondary Missions:")
                _selectedSecondaryMissions.value.forEach { secondary ->
                    appendLine("  - ${secondary.name} (${secondary.category})")
                    appendLine("    ${secondary.description}")
                    secondary.scoringMethod?.let { appendLine("    Scoring: $it") }
                }
            }
        }
    }
    
    /**
     * Clear all selections.
     */
    fun clearAllSelections() {
        // Leaves the mission pack and the loaded lists untouched. Only the selections and the
        // random flag reset.
        viewModelScope.coroutineScope.launch {
            _selectedDeploymentMap.value = null
            _selectedPrimaryMission.value = null
            _selectedSecondaryMissions.value = emptyList()
            _randomMissionEnabled.value = false
        }
    }
    
    /**
     * Refresh data from network.
     */
    fun refreshData() {
        loadData(forceRefresh = true)
    }
    
    /**
     * Clear cache and selections.
     */
    fun clearCache() {
        viewModelScope.coroutineScope.launch {
            // The loaded lists and hasData stay until the next load. Selections are then reset by
            // a further launched coroutine.
            cacheManager.clearCache()
            _lastUpdateTime.value = "Never"
            clearAllSelections()
        }
    }
    
    /**
     * Apply search filters.
     */
    private fun applyFilters() {
        // Lower-casing both the query and each field makes the match case-insensitive. It is a
        // plain substring test, so "hold" matches both "Hold the Line" and "Stronghold".
        val query = _searchQuery.value.lowercase()
        
        // Filter primary missions
        _filteredPrimaryMissions.value = if (query.isEmpty()) {
            _primaryMissions.value
        } else {
            _primaryMissions.value.filter { mission ->
                mission.name.lowercase().contains(query) ||
                mission.description.lowercase().contains(query) ||
                (mission.objectives?.lowercase()?.contains(query) ?: false)
            }
        }
        
        // Filter secondary missions
        _filteredSecondaryMissions.value = if (query.isEmpty()) {
            _secondaryMissions.value
        } else {
            // Secondaries also match on category, so a category name as the query lists every
            // mission in it. Null objectives count as no match.
            _secondaryMissions.value.filter { mission ->
                mission.name.lowercase().contains(query) ||
                mission.category.lowercase().contains(query) ||
                mission.description.lowercase().contains(query) ||
                (mission.objectives?.lowercase()?.contains(query) ?: false)
            }
        }
    }
    
    /**
     * Check if a secondary mission can be added based on restrictions.
     */
    private fun canAddSecondaryMission(mission: SecondaryMissionData, current: List<SecondaryMissionData>): Boolean {
        // Chapter Approved allows any combination; other packs allow one mission per category
        return when (_selectedMissionPack.value) {
            MissionPack.CHAPTER_APPROVED_2025_26 -> true
            else -> current.none { it.category == mission.category }
        }
    }
    
    /**
     * Load saved preferences.
     */
    private fun loadPreferences() {
        // A null id leaves the current selection alone. An id missing from the loaded maps sets
        // the selection to null, because find returns null.
        val preferredMapId = cacheManager.getPreferredDeploymentMap()
        if (preferredMapId != null) {
            _selectedDeploymentMap.value = _deploymentMaps.value.find { it.id == preferredMapId }
        }
    }
    
    /**
     * Load mission pack preference.
     */
    private fun loadMissionPackPreference(): MissionPack {
        // valueOf throws IllegalArgumentException for a name matching no constant, which falls
        // back to CHAPTER_APPROVED_2025_26. This runs during construction.
        val saved = cacheManager.getMissionPackPreference()
        return try {
            MissionPack.valueOf(saved)
        } catch (e: Exception) {
            MissionPack.CHAPTER_APPROVED_2025_26
        }
    }
    
    /**
     * Save mission pack preference.
     */
    private fun saveMissionPackPreference(pack: MissionPack) {
        // Stores the enum name so loadMissionPackPreference can turn it back with valueOf.
        // Renaming a constant makes old saved values fall back to the default.
        cacheManager.saveMissionPackPreference(pack.name)
    }
    
    /**
     * Parse deployment maps CSV data.
     */
    private fun parseDeploymentMapsCsv(csvContent: String): List<DeploymentMapData> {
        // Rows are pipe-separated, one per line. The same header check, blank-line skip and
        // per-row try repeat in the two mission parsers below.
        val lines = csvContent.lines()
        if (lines.isEmpty()) return emptyList()
        
        // Skip the first line if it looks like a header
        val dataLines = if (lines.first().contains("name|") || lines.first().contains("id|")) {
            lines.drop(1)
        } else {
            lines
        }
        
        // mapNotNull turns each rejected row into a skip, so one bad line never fails the whole
        // text.
        return dataLines.mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            
            val parts = line.split("|")
            // Needs id and name. For example, "m1|Map A|" gives a null description, because takeIf
            // turns the blank third cell into null.
            if (parts.size >= 2) {
                try {
                    DeploymentMapData(
                        id = parts[0].trim(),
                        name = parts[1].trim(),
                        description = parts.getOrNull(2)?.trim()?.takeIf { it.isNotEmpty() },
                        imageUrl = parts.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() }
                    )
                } catch (e: Exception) {
                    // A constructor failure skips only this row.
                    null
                }
            } else {
                null
            }
        }
    }
    
    /**
     * Parse primary missions CSV data.
     */
    private fun parsePrimaryMissionsCsv(csvContent: String): List<PrimaryMissionData> {
        val lines = csvContent.lines()
        if (lines.isEmpty()) return emptyList()
        
        // Skip the first line if it looks like a header
        val dataLines = if (lines.first().contains("name|") || lines.first().contains("id|")) {
            lines.drop(1)
        } else {
            lines
        }
        
        return dataLines.mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            
            val parts = line.split("|")
            // Needs id, name and description. For example, "p1|Take|Hold it" yields null
            // objectives and scoring, minVP 0 and maxVP 15.
            if (parts.size >= 3) {
                try {
                    // Columns 0 to 8 are id, name, description, objectives, scoringMethod,
                    // minVP, maxVP, tags (not kept), special rules. Missing or non-numeric points
                    // default to 0 and 15.
                    PrimaryMissionData(
                        id = parts[0].trim(),
                        name = parts[1].trim(),
                        description = parts[2].trim(),
                        objectives = parts.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() },
                        scoringMethod = parts.getOrNull(4)?.trim()?.takeIf { it.isNotEmpty() },
                        minVP = parts.getOrNull(5)?.trim()?.toIntOrNull() ?: 0,
                        maxVP = parts.getOrNull(6)?.trim()?.toIntOrNull() ?: 15,
                        specialRules = parts.getOrNull(8)?.trim()?.takeIf { it.isNotEmpty() }
                    )
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
        }
    }
    
    /**
     * Parse secondary missions CSV data.
     */
    private fun parseSecondaryMissionsCsv(csvContent: String): List<SecondaryMissionData> {
        val lines = csvContent.lines()
        if (lines.isEmpty()) return emptyList()
        
        // Skip the first line if it looks like a header
        val dataLines = if (lines.first().contains("name|") || lines.first().contains("id|") || lines.first().contains("category|")) {
            lines.drop(1)
        } else {
            lines
        }
        
        return dataLines.mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            
            val parts = line.split("|")
            // Secondary rows need id, name, category and description. Category sits at index 2, so
            // every later column is one place further right than in the primary format.
            if (parts.size >= 4) {
                // For example, "s1|Name|Cat|Desc|||2|5" gives null objectives and scoring, minVP 2
                // and maxVP 5.
                try {
                    SecondaryMissionData(
                        id = parts[0].trim(),
                        name = parts[1].trim(),
                        category = parts[2].trim(),
                        description = parts[3].trim(),
                        objectives = parts.getOrNull(4)?.trim()?.takeIf { it.isNotEmpty() },
                        scoringMethod = parts.getOrNull(5)?.trim()?.takeIf { it.isNotEmpty() },
                        minVP = parts.getOrNull(6)?.trim()?.toIntOrNull() ?: 0,
                        maxVP = parts.getOrNull(7)?.trim()?.toIntOrNull() ?: 15
                    )
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
        }
    }
    
    /**
     * Clean up resources.
     */
    override fun onCleared() {
        super.onCleared()
        // Releases the network service together with the view model, since each instance creates
        // its own.
        networkService.close()
    }
}
