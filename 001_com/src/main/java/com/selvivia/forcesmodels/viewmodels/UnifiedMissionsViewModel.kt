/*
 * Acts as a shared mission screen state for two game families, 40K and AoS. It loads missions from
 * a local cache at startup and on system switch, downloads them when nothing is cached or on
 * request, and publishes parsed lists, user picks and a text summary as StateFlows. The 40K
 * download path parses pipe-separated CSV, and the AoS path parses a battle-pack object. The AoS
 * pack is cached as JSON and read back with the same network service. Most public methods launch
 * in viewModelScope and end by rebuilding the summary. Per-source status flows track cache
 * presence, age, progress and errors for the 10th edition and AoS 4th edition sources.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cache.MissionsCacheManager
import com.selvivia.forcesmodels.missions.AoS4eBattlePack
import com.selvivia.forcesmodels.missions.AoSBattlePackData
import com.selvivia.forcesmodels.missions.AoSBattleTacticData
import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.AoSMissionsNetworkService
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.MissionSource
import com.selvivia.forcesmodels.missions.MissionSourceStatus
import com.selvivia.forcesmodels.missions.MissionsNetworkService
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.missions.SecondaryMissionData
import com.selvivia.forcesmodels.missions.W40k11eMissionAdapter
import com.selvivia.forcesmodels.missions.W40k11eMissionsCache
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Most public mutators launch a coroutine in viewModelScope, so their writes land later. Callers
 * observe the StateFlows rather than return values. 11th edition fills the same 40K list flows
 * that 9th and 10th edition use.
 */
open class UnifiedMissionsViewModel : ViewModel() {
    /**
     * Used only by downloadW40kMissions, and closed in onCleared.
     */
    private val w40kNetworkService = MissionsNetworkService()
    /**
     * Also parses and serializes battle-pack JSON, so loading the AoS cache depends on it even
     * when nothing is downloaded.
     */
    private val aosNetworkService = AoSMissionsNetworkService()
    /**
     * Keyed by GameSystem. Every cache load, store, clear, age and presence query goes through it.
     */
    private val cacheManager = MissionsCacheManager()

    // Selected game system
    private val _selectedGameSystem = MutableStateFlow(viewModelScope, GameSystem.warhammer40k10thEdition)
    /**
     * Only selectGameSystem writes the backing flow. Every game-system branch in this class reads
     * its current value.
     */
    @NativeCoroutinesState
    val selectedGameSystem: StateFlow<GameSystem> = _selectedGameSystem.asStateFlow()

    // State management
    private val _isLoading = MutableStateFlow(viewModelScope, false)
    /**
     * Set only by downloadMissions and forceRefreshMissions. downloadMissionsFor reports progress
     * through the per-source status instead.
     */
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Holds the prefixed message from the last failed downloadMissions or forceRefreshMissions.
     * Both reset it to null when they start.
     */
    private val _errorMessage = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Stays false while a download runs and after a failure. It becomes true only after
     * performDownload returns without throwing.
     */
    private val _downloadSuccess = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val downloadSuccess: StateFlow<Boolean> = _downloadSuccess.asStateFlow()

    // Warhammer 40K data
    private val _w40kDeploymentMaps = MutableStateFlow<List<DeploymentMapData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val w40kDeploymentMaps: StateFlow<List<DeploymentMapData>> = _w40kDeploymentMaps.asStateFlow()

    private val _w40kPrimaryMissions = MutableStateFlow<List<PrimaryMissionData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val w40kPrimaryMissions: StateFlow<List<PrimaryMissionData>> = _w40kPrimaryMissions.asStateFlow()

    private val _w40kSecondaryMissions = MutableStateFlow<List<SecondaryMissionData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val w40kSecondaryMissions: StateFlow<List<SecondaryMissionData>> = _w40kSecondaryMissions.asStateFlow()

    /**
     * Set by the user or by generateRandom40kMission. It is cleared by clearSelections, and by
     * clearMissionsFor for 9th or 10th edition.
     */
    private val _selectedW40kDeploymentMap = MutableStateFlow<DeploymentMapData?>(viewModelScope, null)
    @NativeCoroutinesState
    val selectedW40kDeploymentMap: StateFlow<DeploymentMapData?> = _selectedW40kDeploymentMap.asStateFlow()

    private val _selectedW40kPrimaryMission = MutableStateFlow<PrimaryMissionData?>(viewModelScope, null)
    @NativeCoroutinesState
    val selectedW40kPrimaryMission: StateFlow<PrimaryMissionData?> = _selectedW40kPrimaryMission.asStateFlow()

    // Age of Sigmar data
    private val _aosBattlePack = MutableStateFlow<AoSBattlePackData?>(viewModelScope, null)
    /**
     * Holds the whole parsed pack. Its name feeds getMissionPackName, and whenever it is set its
     * battleplans and battleTactics are copied into the two list flows below.
     */
    @NativeCoroutinesState
    val aosBattlePack: StateFlow<AoSBattlePackData?> = _aosBattlePack.asStateFlow()

    private val _aosBattleplans = MutableStateFlow<List<AoSBattleplanData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val aosBattleplans: StateFlow<List<AoSBattleplanData>> = _aosBattleplans.asStateFlow()

    private val _aosBattleTactics = MutableStateFlow<List<AoSBattleTacticData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val aosBattleTactics: StateFlow<List<AoSBattleTacticData>> = _aosBattleTactics.asStateFlow()

    private val _selectedAosBattleplan = MutableStateFlow<AoSBattleplanData?>(viewModelScope, null)
    @NativeCoroutinesState
    val selectedAosBattleplan: StateFlow<AoSBattleplanData?> = _selectedAosBattleplan.asStateFlow()

    /**
     * addAosBattleTactic keeps this at three entries or fewer. generateRandomAoSMission replaces
     * it with at most one tactic per listed category.
     */
    private val _selectedAosBattleTactics = MutableStateFlow<List<AoSBattleTacticData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val selectedAosBattleTactics: StateFlow<List<AoSBattleTacticData>> = _selectedAosBattleTactics.asStateFlow()

    // Mission summary for display
    private val _missionSummary = MutableStateFlow(viewModelScope, "")
    /**
     * Rebuilt by updateMissionSummary after each selection or data change. It is empty at start
     * and after clearSelections.
     */
    @NativeCoroutinesState
    val missionSummary: StateFlow<String> = _missionSummary.asStateFlow()

    // Per-source status for the two downloadable mission sources.
    private val _w40k10eMissionsStatus = MutableStateFlow(viewModelScope, MissionSourceStatus())
    /**
     * Reflects only the 10th edition cache, even while 9th or 11th edition is selected.
     * readSourceStatus rebuilds it from the cache.
     */
    @NativeCoroutinesState
    val w40k10eMissionsStatus: StateFlow<MissionSourceStatus> = _w40k10eMissionsStatus.asStateFlow()

    private val _aos4eMissionsStatus = MutableStateFlow(viewModelScope, MissionSourceStatus())
    @NativeCoroutinesState
    val aos4eMissionsStatus: StateFlow<MissionSourceStatus> = _aos4eMissionsStatus.asStateFlow()

    /**
     * Both caches are loaded before the statuses are read, in one coroutine, so the first status
     * matches what was loaded. No network call happens here.
     */
    init {
        viewModelScope.launch {
            loadCachedMissions()
            refreshSourceStatuses()
        }
    }

    /**
     * Load any cached missions data on startup.
     */
    private suspend fun loadCachedMissions() {
        // Both loads share one try. An exception in the 40K load skips the AoS load, and either
        // failure leaves the affected flows as they were.
        try {
            if (cacheManager.hasCachedData(GameSystem.warhammer40k10thEdition)) {
                loadFromCache(GameSystem.warhammer40k10thEdition)
            }
            if (cacheManager.hasCachedData(GameSystem.warhammerAgeOfSigmar4thEdition)) {
                loadFromCache(GameSystem.warhammerAgeOfSigmar4thEdition)
            }
        } catch (_: Exception) {
            // Cache load errors are non-critical
        }
    }

    /**
     * Get the mission pack name for the currently selected game system
     */
    fun getMissionPackName(): String = when (_selectedGameSystem.value) {
        // 9th and 10th edition share one fixed label. For AoS the loaded pack's name wins, and the
        // fallback is used when no pack is loaded.
        GameSystem.warhammer40k10thEdition,
        GameSystem.warhammer40k9thEdition -> "Chapter Approved 2025-26"
        GameSystem.warhammer40k11thEdition -> "Chapter Approved 2026-2027"
        GameSystem.warhammerAgeOfSigmar,
        GameSystem.warhammerAgeOfSigmar4thEdition -> _aosBattlePack.value?.name ?: "Mission Pack"
        else -> "Mission Pack"
    }

    /**
     * Get game-system-specific information
     */
    fun isRandomMissionEnabled(): Boolean = when (_selectedGameSystem.value) {
        // Either 40K list is enough, because generateRandom40kMission samples maps and primaries
        // separately and skips an empty list.
        GameSystem.warhammer40k10thEdition,
        GameSystem.warhammer40k9thEdition,
        GameSystem.warhammer40k11thEdition -> _w40kDeploymentMaps.value.isNotEmpty() || _w40kPrimaryMissions.value.isNotEmpty()
        GameSystem.warhammerAgeOfSigmar,
        GameSystem.warhammerAgeOfSigmar4thEdition -> _aosBattleplans.value.isNotEmpty()
        else -> false
    }

    /**
     * Includes 11th edition, like the summary and random-mission branches.
     */
    fun isWarhammer40k(): Boolean = _selectedGameSystem.value == GameSystem.warhammer40k10thEdition ||
            _selectedGameSystem.value == GameSystem.warhammer40k11thEdition ||
            _selectedGameSystem.value == GameSystem.warhammer40k9thEdition

    /**
     * Covers both AoS enum values, matching the AoS branches used elsewhere in this class.
     */
    fun isAgeOfSigmar(): Boolean = _selectedGameSystem.value == GameSystem.warhammerAgeOfSigmar ||
            _selectedGameSystem.value == GameSystem.warhammerAgeOfSigmar4thEdition

    /**
     * Get AoS battle tactics organized by category
     */
    fun getAosBattleTacticsByCategory(): Map<String, List<AoSBattleTacticData>> {
        // groupBy keeps categories in first-seen order. It returns an empty map when no tactics
        // are loaded.
        return _aosBattleTactics.value.groupBy { it.category }
    }

    /**
     * Switch to a different game system for mission data.
     */
    fun selectGameSystem(system: GameSystem) {
        viewModelScope.launch {
            // The selection is written first, so that updateMissionSummary at the end builds the
            // summary for the new system.
            _selectedGameSystem.value = system

            // Offline-first: read from the local cache and only fetch when nothing is cached yet.
            when (MissionSource.forGameSystem(system)) {
                // A null source means there is no downloadable source. Of those systems only 11th
                // edition loads data, and the others keep whatever the 40K and AoS flows already
                // held.
                null -> if (system == GameSystem.warhammer40k11thEdition) load11eMissionsFromCache() // 11th edition reads its cached pack
                MissionSource.W40k10e, MissionSource.AoS4e -> {
                    if (cacheManager.hasCachedData(system)) {
                        loadFromCache(system)
                    } else {
                        // downloadMissionsFor launches its own coroutine, so updateMissionSummary
                        // below runs without waiting for this download.
                        downloadMissionsFor(system) // Fetches + populates the source's status
                    }
                }
            }

            updateMissionSummary()
        }
    }

    /**
     * Download missions for the currently selected game system
     */
    fun downloadMissions() {
        viewModelScope.launch {
            // All three flags are reset before starting, so observers see loading with no stale
            // error or success.
            _isLoading.value = true
            _errorMessage.value = null
            _downloadSuccess.value = false

            try {
                // For 11th edition this only reads the cache. With nothing cached it empties the
                // 40K lists and returns normally, so success is still set.
                performDownload(_selectedGameSystem.value)
                _downloadSuccess.value = true
                updateMissionSummary()
            } catch (e: Exception) {
                // Messages nest. For example, an empty 40K download ends as this prefix, then
                // "Failed to parse 40K missions: ", then the inner message thrown in
                // downloadW40kMissions.
                _errorMessage.value = "Failed to download missions: ${e.message}"
                _downloadSuccess.value = false
            } finally {
                _isLoading.value = false
                // Runs on success and failure alike, after isLoading is cleared, so hasData and
                // lastUpdated match the cache as it now stands.
                refreshSourceStatuses()
            }
        }
    }

    /**
     * Download missions for a specific game system, independent of the currently
     * selected system. Updates that source's status only.
     */
    fun downloadMissionsFor(gameSystem: GameSystem) {
        viewModelScope.launch {
            // Only this system's source status changes. A system with no MissionSource is ignored
            // by updateSourceStatus, so its progress and errors are not shown anywhere.
            updateSourceStatus(gameSystem) { it.copy(isLoading = true, errorMessage = null) }
            try {
                performDownload(gameSystem)
            } catch (e: Exception) {
                // Shown per source only. The screen-wide errorMessage is left untouched.
                updateSourceStatus(gameSystem) {
                    it.copy(errorMessage = "Failed to download missions: ${e.message}")
                }
            } finally {
                updateSourceStatus(gameSystem) { it.copy(isLoading = false) }
                // preserveErrors keeps the message set in the catch, since readSourceStatus would
                // otherwise null it. isLoading is already false and is copied through from the
                // previous status.
                refreshSourceStatuses(preserveErrors = true)
            }
        }
    }

    /**
     * Remove downloaded missions for a specific game system.
     */
    fun clearMissionsFor(gameSystem: GameSystem) {
        viewModelScope.launch {
            // AoS4eBattlePack.markChanged runs for any system cleared here, not only the AoS ones.
            cacheManager.clearCache(gameSystem)
            // Signal that the stored mission data changed
            AoS4eBattlePack.markChanged()
            // Reset observable state for that game system
            when (gameSystem) {
                // Only the 9th/10th edition and AoS in-memory flows are reset. For 11th edition
                // just the cache clear and the change signal run.
                GameSystem.warhammer40k10thEdition,
                GameSystem.warhammer40k9thEdition -> {
                    _w40kDeploymentMaps.value = emptyList()
                    _w40kPrimaryMissions.value = emptyList()
                    _w40kSecondaryMissions.value = emptyList()
                    _selectedW40kDeploymentMap.value = null
                    _selectedW40kPrimaryMission.value = null
                }
                GameSystem.warhammerAgeOfSigmar,
                GameSystem.warhammerAgeOfSigmar4thEdition -> {
                    _aosBattlePack.value = null
                    _aosBattleplans.value = emptyList()
                    _aosBattleTactics.value = emptyList()
                    _selectedAosBattleplan.value = null
                    _selectedAosBattleTactics.value = emptyList()
                }
                else -> {}
            }
            // Re-read so that hasData turns false for the cleared source.
            refreshSourceStatuses()
        }
    }

    /**
     * Refresh the per-source status from the cache.
     * @param preserveErrors Keep existing per-source error messages (used right after a
     *   failed download so the message survives the status refresh).
     */
    fun refreshSourceStatuses(preserveErrors: Boolean = false) {
        viewModelScope.launch {
            // The previous status is passed in, so isLoading carries over, and so does the error
            // when preserveErrors is set. hasData and lastUpdated always come fresh from the
            // cache.
            _w40k10eMissionsStatus.value = readSourceStatus(GameSystem.warhammer40k10thEdition, _w40k10eMissionsStatus.value, preserveErrors)
            _aos4eMissionsStatus.value = readSourceStatus(GameSystem.warhammerAgeOfSigmar4thEdition, _aos4eMissionsStatus.value, preserveErrors)
        }
    }

    /**
     * Presence comes from hasStoredData here, while loading and getCacheStatus use hasCachedData.
     */
    private suspend fun readSourceStatus(gameSystem: GameSystem, previous: MissionSourceStatus, preserveErrors: Boolean) =
        MissionSourceStatus(
            isLoading = previous.isLoading,
            hasData = cacheManager.hasStoredData(gameSystem),
            lastUpdated = cacheManager.getTimeSinceLastUpdate(gameSystem),
            errorMessage = if (preserveErrors) previous.errorMessage else null
        )

    /**
     * Reads and writes the status in one call without suspending, so the transform sees the latest
     * value. Systems without a source are silently skipped.
     */
    private fun updateSourceStatus(gameSystem: GameSystem, transform: (MissionSourceStatus) -> MissionSourceStatus) {
        when (MissionSource.forGameSystem(gameSystem)) {
            null -> {}
            MissionSource.W40k10e -> _w40k10eMissionsStatus.value = transform(_w40k10eMissionsStatus.value)
            MissionSource.AoS4e -> _aos4eMissionsStatus.value = transform(_aos4eMissionsStatus.value)
        }
    }

    /**
     * 40K (9th and 10th edition) and AoS fetch from the network and write both the flows and the
     * cache. 11th edition only reads its own cache. Any other system throws, which the callers
     * turn into an error message.
     */
    private suspend fun performDownload(gameSystem: GameSystem) {
        when (gameSystem) {
            GameSystem.warhammer40k10thEdition,
            GameSystem.warhammer40k9thEdition -> downloadW40kMissions(gameSystem)
            // 40K 11e is loaded from the cache rather than downloaded.
            GameSystem.warhammer40k11thEdition -> load11eMissionsFromCache()
            GameSystem.warhammerAgeOfSigmar,
            GameSystem.warhammerAgeOfSigmar4thEdition -> downloadAoSMissions(gameSystem)
            else -> throw Exception("Unsupported game system for missions")
        }
    }

    /**
     * Load data from cache for a specific game system
     */
    private suspend fun loadFromCache(gameSystem: GameSystem) {
        // Only fills the flows, and only when cached data exists, so a missing cache keeps the
        // previous lists. The 40K data is stored as raw CSV and reparsed on every load.
        when (gameSystem) {
            GameSystem.warhammer40k10thEdition,
            GameSystem.warhammer40k9thEdition -> {
                // The triple is in the order maps, primaries, secondaries, matching the argument
                // order given to cache40kData.
                val cached40kData = cacheManager.getCached40kData(gameSystem)
                if (cached40kData != null) {
                    val (mapsData, primaryData, secondaryData) = cached40kData
                    _w40kDeploymentMaps.value = parseDeploymentMapsCsv(mapsData)
                    _w40kPrimaryMissions.value = parsePrimaryMissionsCsv(primaryData)
                    _w40kSecondaryMissions.value = parseSecondaryMissionsCsv(secondaryData)
                }
            }
            GameSystem.warhammerAgeOfSigmar,
            GameSystem.warhammerAgeOfSigmar4thEdition -> {
                val cachedData = cacheManager.getCachedAosData(gameSystem)
                if (cachedData != null) {
                    // The cached string is what battlePackToJson produced, so these two calls must
                    // stay compatible.
                    val battlePack = aosNetworkService.parseBattlePackJson(cachedData)
                    _aosBattlePack.value = battlePack
                    _aosBattleplans.value = battlePack.battleplans
                    _aosBattleTactics.value = battlePack.battleTactics
                }
            }
            else -> {} // Unsupported game system — nothing to load
        }
    }

    /**
     * Resolve 40K 11e mission data off the main thread and reshape it with
     * W40k11eMissionAdapter. 11e has no secondary missions.
     */
    private suspend fun load11eMissionsFromCache() {
        // Read the cached missions off the main thread. The state writes below run after
        // withContext returns, back on the caller's context.
        val missions = withContext(Dispatchers.IO) { W40k11eMissionsCache.loadCached() }
        // Secondaries are always emptied, so lists left from a 9th or 10th edition load do not
        // linger under 11th edition.
        if (missions != null) {
            _w40kPrimaryMissions.value = W40k11eMissionAdapter.toPrimaryMissions(missions)
            _w40kDeploymentMaps.value = W40k11eMissionAdapter.toDeploymentMaps(missions)
            _w40kSecondaryMissions.value = emptyList()
        } else {
            // No data cached yet — user needs to download missions first
            _w40kPrimaryMissions.value = emptyList()
            _w40kDeploymentMaps.value = emptyList()
            _w40kSecondaryMissions.value = emptyList()
        }
    }

    /**
     * Download and cache Warhammer 40K missions
     */
    private suspend fun downloadW40kMissions(gameSystem: GameSystem) {
        try {
            // All three CSV bodies come back in one call. If it throws, nothing below runs and the
            // current flows stay unchanged.
            val (mapsData, primaryData, secondaryData) = w40kNetworkService.downloadAllData()

            val maps = parseDeploymentMapsCsv(mapsData)
            val primaries = parsePrimaryMissionsCsv(primaryData)
            val secondaries = parseSecondaryMissionsCsv(secondaryData)

            // The lists are published before the emptiness check, so an empty download still
            // clears the visible 40K data before the exception is thrown.
            _w40kDeploymentMaps.value = maps
            _w40kPrimaryMissions.value = primaries
            _w40kSecondaryMissions.value = secondaries

            // Cache the data only if we got something
            if (maps.isNotEmpty() || primaries.isNotEmpty()) {
                // Secondaries alone do not count as data. A result holding only secondary missions
                // is not cached, and the call throws.
                cacheManager.cache40kData(mapsData, primaryData, secondaryData, gameSystem)
            } else {
                throw Exception("No mission data found on Wahapedia")
            }
        } catch (e: Exception) {
            // Every exception, including the empty-data one above, is rethrown with this prefix.
            // The original exception type is lost and only its message survives.
            throw Exception("Failed to parse 40K missions: ${e.message}")
        }
    }

    /**
     * Download and cache Age of Sigmar missions
     */
    private suspend fun downloadAoSMissions(gameSystem: GameSystem) {
        try {
            val battlePack = aosNetworkService.downloadBattlePack()

            // As with 40K, the flows are updated before the emptiness check, so an empty pack
            // replaces the visible AoS data.
            _aosBattlePack.value = battlePack
            _aosBattleplans.value = battlePack.battleplans
            _aosBattleTactics.value = battlePack.battleTactics

            // Only cache if we actually got battleplans - if empty, something failed
            if (battlePack.battleplans.isNotEmpty()) {
                // The parsed pack is serialized, not the raw response, so loadFromCache can
                // rebuild it with parseBattlePackJson.
                val battlePackJson = aosNetworkService.battlePackToJson(battlePack)
                cacheManager.cacheAosData(battlePackJson, gameSystem)
                // Announce that the stored battle pack changed
                AoS4eBattlePack.markChanged()
            } else {
                throw Exception("No battleplan data found on Wahapedia")
            }
        } catch (e: Exception) {
            throw Exception("Failed to parse AoS missions: ${e.message}")
        }
    }

    /**
     * Generate a random mission based on current game system
     */
    fun generateRandomMission() {
        // updateMissionSummary runs even for unsupported systems, giving the "not available" line.
        viewModelScope.launch {
            // Only 40K 11th/10th/9th and the AoS systems are handled. Any other system leaves the
            // selections unchanged.
            when (_selectedGameSystem.value) {
                GameSystem.warhammer40k10thEdition,
                GameSystem.warhammer40k9thEdition,
                GameSystem.warhammer40k11thEdition -> generateRandom40kMission()
                GameSystem.warhammerAgeOfSigmar,
                GameSystem.warhammerAgeOfSigmar4thEdition -> generateRandomAoSMission()
                else -> {} // Unsupported game system - no random mission
            }
            updateMissionSummary()
        }
    }

    private fun generateRandom40kMission() {
        // Each list is sampled on its own. An empty list leaves the previous selection for that
        // slot in place rather than clearing it.
        if (_w40kDeploymentMaps.value.isNotEmpty()) {
            _selectedW40kDeploymentMap.value = _w40kDeploymentMaps.value.random()
        }
        if (_w40kPrimaryMissions.value.isNotEmpty()) {
            _selectedW40kPrimaryMission.value = _w40kPrimaryMissions.value.random()
        }
    }

    private fun generateRandomAoSMission() {
        if (_aosBattleplans.value.isNotEmpty()) {
            _selectedAosBattleplan.value = _aosBattleplans.value.random()
        }
        if (_aosBattleTactics.value.isNotEmpty()) {
            // Select 1 battle tactic from each category
            val tacticsByCategory = _aosBattleTactics.value.groupBy { it.category }
            val selectedTactics = mutableListOf<AoSBattleTacticData>()

            // Tactics whose category is not one of these three are never picked. For example,
            // tactics only in Affray and Strike give a two-item selection.
            listOf("Affray", "Strike", "Domination").forEach { category ->
                tacticsByCategory[category]?.randomOrNull()?.let {
                    selectedTactics.add(it)
                }
            }
            _selectedAosBattleTactics.value = selectedTactics
        }
    }

    /**
     * Null clears the map, and the summary then omits the deployment block.
     */
    fun selectW40kDeploymentMap(map: DeploymentMapData?) {
        viewModelScope.launch {
            _selectedW40kDeploymentMap.value = map
            updateMissionSummary()
        }
    }

    fun selectW40kPrimaryMission(mission: PrimaryMissionData?) {
        viewModelScope.launch {
            _selectedW40kPrimaryMission.value = mission
            updateMissionSummary()
        }
    }

    fun selectAosBattleplan(battleplan: AoSBattleplanData?) {
        viewModelScope.launch {
            _selectedAosBattleplan.value = battleplan
            updateMissionSummary()
        }
    }

    /**
     * Add a battle tactic (max 3, no duplicates)
     */
    fun addAosBattleTactic(tactic: AoSBattleTacticData) {
        // The check and write happen inside the same coroutine, after reading the latest value.
        viewModelScope.launch {
            val currentTactics = _selectedAosBattleTactics.value.toMutableList()
            // contains uses equals, so an equal tactic already selected blocks the add. A fourth
            // tactic is ignored silently, without rebuilding the summary.
            if (currentTactics.size < 3 && !currentTactics.contains(tactic)) {
                currentTactics.add(tactic)
                _selectedAosBattleTactics.value = currentTactics
                updateMissionSummary()
            }
        }
    }

    /**
     * Toggle a battle tactic selection
     */
    fun toggleAosBattleTactic(tactic: AoSBattleTacticData) {
        // Membership is read here, outside any coroutine. The chosen method then applies its
        // change in its own launched coroutine.
        val currentTactics = _selectedAosBattleTactics.value
        if (currentTactics.contains(tactic)) {
            removeAosBattleTactic(tactic)
        } else {
            addAosBattleTactic(tactic)
        }
    }

    /**
     * Remove a battle tactic
     */
    fun removeAosBattleTactic(tactic: AoSBattleTacticData) {
        viewModelScope.launch {
            val currentTactics = _selectedAosBattleTactics.value.toMutableList()
            // Removes the first equal entry. If none matches, the list is still reassigned and the
            // summary rebuilt.
            currentTactics.remove(tactic)
            _selectedAosBattleTactics.value = currentTactics
            updateMissionSummary()
        }
    }

    /**
     * The summary is set to empty directly, because updateMissionSummary would still print the
     * section header. Loaded lists are kept.
     */
    fun clearSelections() {
        viewModelScope.launch {
            _selectedW40kDeploymentMap.value = null
            _selectedW40kPrimaryMission.value = null
            _selectedAosBattleplan.value = null
            _selectedAosBattleTactics.value = emptyList()
            _missionSummary.value = ""
        }
    }

    /**
     * Only 40K 11th/10th/9th and the two AoS systems get a summary. Every other system gets the
     * "not available" line.
     */
    private fun updateMissionSummary() {
        // Must run after the state it reads is written. Each caller invokes it after its own
        // writes, in the same coroutine.
        _missionSummary.value = when (_selectedGameSystem.value) {
            GameSystem.warhammer40k10thEdition,
            GameSystem.warhammer40k9thEdition,
            GameSystem.warhammer40k11thEdition -> build40kSummary()

            GameSystem.warhammerAgeOfSigmar,
            GameSystem.warhammerAgeOfSigmar4thEdition -> buildAosSummary()

            else -> "Missions not available for ${_selectedGameSystem.value.displayName}"
        }
    }

    /**
     * The header is always written, even with nothing selected. For example, map "Dawn" with no
     * description and no primary gives the header, a blank line, "Deployment: Dawn" and a blank
     * line.
     */
    private fun build40kSummary(): String {
        return buildString {
            appendLine("=== WARHAMMER 40,000 MISSION ===")
            appendLine()

            _selectedW40kDeploymentMap.value?.let { map ->
                appendLine("Deployment: ${map.name}")
                map.description?.let { desc ->
                    appendLine("  $desc")
                }
                appendLine()
            }

            _selectedW40kPrimaryMission.value?.let { mission ->
                appendLine("Primary Mission: ${mission.name}")
                appendLine("  ${mission.description}")
                mission.scoringMethod?.let { scoring ->
                    appendLine("  Scoring: $scoring")
                }
                // Rows parsed without VP columns carry 0 and 15, so they show "VP Range: 0-15".
                appendLine("  VP Range: ${mission.minVP}-${mission.maxVP}")
            }
        }
    }

    /**
     * The header always appears. The battleplan block and tactics block each appear only when
     * something is selected.
     */
    private fun buildAosSummary(): String {
        return buildString {
            appendLine("=== AGE OF SIGMAR MISSION ===")
            appendLine()

            _selectedAosBattleplan.value?.let { battleplan ->
                appendLine("Battleplan: ${battleplan.name} (Table ${battleplan.table})")
                appendLine("  ${battleplan.description}")
                appendLine("  Battlefield: ${battleplan.battlefieldSize}")
                appendLine("  Rounds: ${battleplan.rounds}")
                battleplan.underdogMechanic?.let {
                    appendLine("  Underdog: $it")
                }
                appendLine()
            }

            // Tactics print in list order, which is insertion order from add or the fixed category
            // order from random generation.
            if (_selectedAosBattleTactics.value.isNotEmpty()) {
                appendLine("Battle Tactics:")
                _selectedAosBattleTactics.value.forEach { tactic ->
                    appendLine("  - ${tactic.name} (${tactic.category})")
                }
            }
        }
    }

    /**
     * Force refresh missions data (clears the cache first) for the currently
     * selected game system.
     */
    fun forceRefreshMissions() {
        // Same flag handling as downloadMissions, but this method clears the cache first.
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            _downloadSuccess.value = false

            try {
                // The cache is cleared before the download, so if performDownload throws, the
                // cache stays empty while the in-memory lists may still hold earlier data.
                cacheManager.clearCache(_selectedGameSystem.value)
                performDownload(_selectedGameSystem.value)

                _downloadSuccess.value = true
                updateMissionSummary()
            } catch (e: Exception) {
                _errorMessage.value = "Failed to refresh missions: ${e.message}"
                _downloadSuccess.value = false
            } finally {
                _isLoading.value = false
                refreshSourceStatuses()
            }
        }
    }

    /**
     * Clear all cached missions data
     */
    fun clearAllCache() {
        // Clears every system's cache at once, then empties both families' loaded lists.
        viewModelScope.launch {
            cacheManager.clearAllCache()
            // Reset all observable state
            _w40kDeploymentMaps.value = emptyList()
            _w40kPrimaryMissions.value = emptyList()
            _w40kSecondaryMissions.value = emptyList()
            _aosBattleplans.value = emptyList()
            _aosBattleTactics.value = emptyList()
            _aosBattlePack.value = null
            // Selections are not reset here, so the rebuilt summary still names any selected map,
            // mission, battleplan or tactics.
            updateMissionSummary()
            refreshSourceStatuses()
        }
    }

    /**
     * Get cache status for the currently selected game system.
     */
    suspend fun getCacheStatus(): String {
        // The age string comes straight from the cache manager and is inserted as is.
        return if (cacheManager.hasCachedData(_selectedGameSystem.value)) {
            val lastUpdate = cacheManager.getTimeSinceLastUpdate(_selectedGameSystem.value)
            "Cached data available (Updated: $lastUpdate)"
        } else {
            "No cached data available"
        }
    }

    /**
     * Check if cached data for the currently selected game system needs refresh
     */
    suspend fun needsCacheRefresh(): Boolean {
        // The staleness rule lives in the cache manager. This only applies it to the current
        // system.
        return cacheManager.needsRefresh(_selectedGameSystem.value)
    }

    /**
     * Get data status for the currently selected game system
     */
    fun getDataStatus(): String {
        // Counts come from the in-memory flows, not the cache. For example, 0 maps and 4 primaries
        // gives "40K: 0 maps, 4 primary missions".
        return when (_selectedGameSystem.value) {
            GameSystem.warhammer40k10thEdition,
            GameSystem.warhammer40k9thEdition,
            GameSystem.warhammer40k11thEdition -> {
                if (_w40kDeploymentMaps.value.isEmpty() && _w40kPrimaryMissions.value.isEmpty()) {
                    "No 40K mission data loaded"
                } else {
                    "40K: ${_w40kDeploymentMaps.value.size} maps, ${_w40kPrimaryMissions.value.size} primary missions"
                }
            }
            GameSystem.warhammerAgeOfSigmar,
            GameSystem.warhammerAgeOfSigmar4thEdition -> {
                if (_aosBattleplans.value.isEmpty()) {
                    "No AoS mission data loaded"
                } else {
                    "AoS: ${_aosBattleplans.value.size} battleplans, ${_aosBattleTactics.value.size} battle tactics"
                }
            }
            else -> {
                "No mission data for ${_selectedGameSystem.value.displayName}"
            }
        }
    }

    // CSV parsing methods

    private fun parseDeploymentMapsCsv(csvData: String): List<DeploymentMapData> {
        // An empty string yields a single blank line, which mapNotNull drops, so the result is
        // empty.
        val lines = csvData.lines()
        if (lines.isEmpty()) return emptyList()

        // The first line counts as a header only if it contains "name|" or "id|". Otherwise it is
        // parsed as data. Example: "id|name|description" is dropped.
        return (if (lines.first().contains("name|") || lines.first().contains("id|")) {
            // The header is dropped only from the first line. Later lines are never tested for
            // header text.
            lines.drop(1)
        } else {
            lines
        })
            .mapNotNull { line ->
                if (line.isBlank()) return@mapNotNull null
                // Columns are split on every pipe with no quoting, so a pipe inside a description
                // shifts the later columns.
                val parts = line.split("|")
                // A row needs at least id and name. A one-column row is dropped.
                if (parts.size < 2) return@mapNotNull null

                try {
                    // Column 3 is not read. For example, "m1|Dawn|Wide flank||map.png" gives id
                    // "m1", name "Dawn", description "Wide flank" and imageUrl "map.png". Empty
                    // columns become null.
                    DeploymentMapData(
                        id = parts[0].trim(),
                        name = parts[1].trim(),
                        description = parts.getOrNull(2)?.trim()?.takeIf { it.isNotEmpty() }?.unescapeCsv(),
                        imageUrl = parts.getOrNull(4)?.trim()?.takeIf { it.isNotEmpty() }
                    )
                } catch (e: Exception) {
                    // A row whose construction throws is dropped on its own, and the rest still
                    // parse.
                    null
                }
            }
    }

    /**
     * Same header and blank-line rules as the deployment parser, but id, name and description are
     * required.
     */
    private fun parsePrimaryMissionsCsv(csvData: String): List<PrimaryMissionData> {
        val lines = csvData.lines()
        if (lines.isEmpty()) return emptyList()

        // Unlike the secondary parser, a "category|" header is not recognized here.
        return (if (lines.first().contains("name|") || lines.first().contains("id|")) {
            lines.drop(1)
        } else {
            lines
        })
            .mapNotNull { line ->
                if (line.isBlank()) return@mapNotNull null
                val parts = line.split("|")
                // Rows with fewer than three columns are dropped, since description is required.
                if (parts.size < 3) return@mapNotNull null

                try {
                    // Columns 3 and 7 are skipped. For example, "p1|Take|Hold it||Score|x" gives
                    // minVP 0, because "x" is not an integer, and maxVP 15, because column 6 is
                    // missing.
                    PrimaryMissionData(
                        id = parts[0].trim(),
                        name = parts[1].trim(),
                        description = parts[2].trim().unescapeCsv(),
                        scoringMethod = parts.getOrNull(4)?.trim()?.takeIf { it.isNotEmpty() }?.unescapeCsv(),
                        minVP = parts.getOrNull(5)?.trim()?.toIntOrNull() ?: 0,
                        maxVP = parts.getOrNull(6)?.trim()?.toIntOrNull() ?: 15,
                        specialRules = parts.getOrNull(8)?.trim()?.takeIf { it.isNotEmpty() }?.unescapeCsv()
                    )
                } catch (e: Exception) {
                    null
                }
            }
    }

    /**
     * Required columns are id, name, category and description. Column 5 is never read.
     */
    private fun parseSecondaryMissionsCsv(csvData: String): List<SecondaryMissionData> {
        val lines = csvData.lines()
        if (lines.isEmpty()) return emptyList()

        // Also accepts a first line containing "category|" as a header.
        return (if (lines.first().contains("name|") || lines.first().contains("id|") || lines.first().contains("category|")) {
            lines.drop(1)
        } else {
            lines
        })
            .mapNotNull { line ->
                if (line.isBlank()) return@mapNotNull null
                val parts = line.split("|")
                // Rows with fewer than four columns are dropped, since category and description
                // are both required.
                if (parts.size < 4) return@mapNotNull null

                try {
                    // For example, "s1|Hold|Tactical|Keep it||x|2|" gives minVP 2 and maxVP 15.
                    // Column 7 is present but empty, so toIntOrNull returns null and the default
                    // is used.
                    SecondaryMissionData(
                        id = parts[0].trim(),
                        name = parts[1].trim(),
                        category = parts[2].trim(),
                        description = parts[3].trim().unescapeCsv(),
                        scoringMethod = parts.getOrNull(4)?.trim()?.takeIf { it.isNotEmpty() }?.unescapeCsv(),
                        minVP = parts.getOrNull(6)?.trim()?.toIntOrNull() ?: 0,
                        maxVP = parts.getOrNull(7)?.trim()?.toIntOrNull() ?: 15
                    )
                } catch (e: Exception) {
                    null
                }
            }
    }

    /**
     * Replacements run in order and match exact text. The two characters backslash and n, and the
     * four listed break-tag spellings, each become a newline, while other casings such as "<Br>"
     * stay.
     */
    private fun String.unescapeCsv(): String {
        return this.replace("\\n", "\n")
            .replace("<br>", "\n")
            .replace("<br/>", "\n")
            .replace("<BR>", "\n")
            .replace("<BR/>", "\n")
    }

    /**
     * Closes both network services. A download launched after this point cannot use them.
     */
    override fun onCleared() {
        super.onCleared()
        w40kNetworkService.close()
        aosNetworkService.close()
    }
}
