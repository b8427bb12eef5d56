/*
 * Exposes mission data to the UI as state flows that are updated from coroutines in the view
 * model's scope. loadData is the single loading path: unless forced, it reuses the in-memory model
 * or the two cached payloads, and it only goes to the network when either payload is missing.
 * refreshData forces that fetch. Reading, fetching, parsing and mapping run on
 * Dispatchers.Default, and the flows are set only after the model is built. clearData removes both
 * cached payloads and resets every flow except isLoading and errorMessage.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.cache.GameDatacardsStore
import com.selvivia.forcesmodels.missions.GameDatacardsLayoutFile
import com.selvivia.forcesmodels.missions.GameDatacardsMissionFile
import com.selvivia.forcesmodels.missions.GameDatacardsMissionMapper
import com.selvivia.forcesmodels.missions.W40k11eMissionPack
import com.selvivia.forcesmodels.missions.W40k11eMissions
import com.selvivia.forcesmodels.network.GameDatacardsService
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Cached W40k 11th-edition mission pack and mission layouts.
 *
 * Loads the mission pack and layouts files through [GameDatacardsService],
 * decodes them with kotlinx.serialization, and combines them into the
 * app-friendly [W40k11eMissions] model via [GameDatacardsMissionMapper].
 *
 * The raw payloads are cached via [GameDatacardsStore], and each save or
 * clear publishes a change notification through [W40k11eMissionPack].
 */
open class W40k11eMissionsViewModel : ViewModel() {

    private val service = GameDatacardsService()
    private val store = GameDatacardsStore()
    /**
     * ignoreUnknownKeys lets payloads carry fields the serializers do not declare, and isLenient
     * accepts relaxed JSON syntax.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val _missions = MutableStateFlow<W40k11eMissions?>(viewModelScope, null)
    @NativeCoroutinesState
    val missions: StateFlow<W40k11eMissions?> = _missions.asStateFlow()

    private val _missionPackName = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val missionPackName: StateFlow<String?> = _missionPackName.asStateFlow()

    private val _isLoading = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _hasData = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val hasData: StateFlow<Boolean> = _hasData.asStateFlow()

    private val _lastUpdateTime = MutableStateFlow(viewModelScope, "Never")
    @NativeCoroutinesState
    val lastUpdateTime: StateFlow<String> = _lastUpdateTime.asStateFlow()

    fun loadData(forceRefresh: Boolean = false) {
        viewModelScope.coroutineScope.launch {
            try {
                // When a model is already held and no refresh is asked for, nothing is loaded, but
                // the finally block still sets isLoading to false.
                if (forceRefresh || _missions.value == null) {
                    _isLoading.value = true
                    _errorMessage.value = null

                    val models = withContext(Dispatchers.Default) {
                        // A forced refresh skips the cache, so the payloads are always fetched
                        // again.
                        val cachedMissions = if (!forceRefresh) store.load(MISSIONS_KEY) else null
                        val cachedLayouts = if (!forceRefresh) store.load(LAYOUTS_KEY) else null

                        // Both payloads must be cached to use the cache. If only one is present,
                        // both are fetched and saved again, which keeps the pack and the layouts
                        // from the same fetch.
                        val (missionsJson, layoutsJson) = if (cachedMissions != null && cachedLayouts != null) {
                            cachedMissions to cachedLayouts
                        } else {
                            val m = service.fetchMissionPackJson()
                            val l = service.fetchLayoutsJson()
                            val now = Clock.System.now().toEpochMilliseconds()
                            // Caching failures are swallowed here, so freshly fetched data is
                            // still decoded and shown. markChanged runs only if both saves
                            // succeed.
                            runCatching {
                                store.save(MISSIONS_KEY, m, now)
                                store.save(LAYOUTS_KEY, l, now)
                                W40k11eMissionPack.markChanged()
                            }
                            m to l
                        }

                        // Malformed JSON, from the cache or the network, throws here and is
                        // handled by the catch block below.
                        val pack = json.decodeFromString(GameDatacardsMissionFile.serializer(), missionsJson)
                        val layouts = json.decodeFromString(GameDatacardsLayoutFile.serializer(), layoutsJson)
                        GameDatacardsMissionMapper.toMissions(pack, layouts)
                    }

                    _missions.value = models
                    // A blank pack name is published as null, so observers only need to check for
                    // null.
                    _missionPackName.value = models.name.ifBlank { null }
                    _hasData.value = true
                    // The time is read back from the store rather than taken from the fetch. If
                    // nothing was saved, it shows "Never".
                    _lastUpdateTime.value = relativeLastUpdated(store.lastUpdated(MISSIONS_KEY))
                }
            } catch (e: Exception) {
                ForcesLog.d("[W40k11eMissionsViewModel] load failed: ${e.message}")
                _errorMessage.value = "Failed to load missions: ${e.message}"
                // The previous model stays in missions after a failure, but hasData reports false.
                _hasData.value = false
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun refreshData() {
        loadData(forceRefresh = true)
    }

    fun clearData() {
        viewModelScope.coroutineScope.launch {
            withContext(Dispatchers.Default) {
                store.clear(MISSIONS_KEY)
                store.clear(LAYOUTS_KEY)
                W40k11eMissionPack.markChanged()
            }

            _missions.value = null
            _missionPackName.value = null
            _hasData.value = false
            _lastUpdateTime.value = "Never"
        }
    }

    /**
     * Whole units are found by integer division. For example, a gap of 7500 s gives 7500/3600 = 2,
     * so "2 hours ago". A gap of 90 s gives 1, so "1 minute ago" with no plural.
     */
    private fun relativeLastUpdated(timestampMillis: Long?): String {
        if (timestampMillis == null) return "Never"
        val now = Clock.System.now().toEpochMilliseconds()
        val diffSeconds = (now - timestampMillis) / 1000
        return when {
            diffSeconds < 60 -> "Just now"
            diffSeconds < 3600 -> "${diffSeconds / 60} minute${if (diffSeconds / 60 > 1) "s" else ""} ago"
            diffSeconds < 86400 -> "${diffSeconds / 3600} hour${if (diffSeconds / 3600 > 1) "s" else ""} ago"
            else -> "${diffSeconds / 86400} day${if (diffSeconds / 86400 > 1) "s" else ""} ago"
        }
    }

    /**
     * Releases the service's resources once the view model is discarded.
     */
    override fun onCleared() {
        super.onCleared()
        service.close()
    }

    companion object {
        /**
         * These keys name the cached entries that are saved, loaded and cleared in the store.
         */
        private const val MISSIONS_KEY = "11th-missions"
        private const val LAYOUTS_KEY = "11th-layouts"
    }
}
