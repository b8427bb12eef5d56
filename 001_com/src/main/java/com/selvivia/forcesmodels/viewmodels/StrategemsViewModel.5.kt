package com.selvivia.forcesmodels.viewmodels

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.cache.StratagemsCacheManager
import com.selvivia.forcesmodels.stratagems.DetachmentData
import com.selvivia.forcesmodels.stratagems.FactionData
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
open class StrategemsViewModel : ViewModel() {
    private val cacheManager = StratagemsCacheManager()

    // Data storage
    internal val _factions = MutableStateFlow<List<FactionData>>(emptyList())
    internal val _stratagems = MutableStateFlow<List<StratagemData>>(emptyList())
    internal val _detachments = MutableStateFlow<List<DetachmentData>>(emptyList())
    internal val _filteredStratagems = MutableStateFlow<List<StratagemData>>(emptyList())

    // UI state
    internal val _isLoadingFactions = MutableStateFlow(false)
    internal val _isLoadingStratagems = MutableStateFlow(false)
    internal val _errorMessage = MutableStateFlow<String?>(null)
    internal val _hasFactionsData = MutableStateFlow(false)
    internal val _hasStratagemsData = MutableStateFlow(false)
    internal val _lastUpdateTime = MutableStateFlow("Never")

    /**
     * Load game-specific datacards in the background.
     */
    private fun loadGameDatacards11e(forceRefresh: Boolean = false) {
        viewModelScope.coroutineScope.launch {
            loadGameDatacards11eBody(forceRefresh)
        }
    }

    private suspend fun loadGameDatacards11eBody(forceRefresh: Boolean) {
    }

    /** Clears the game datacards and resets the loaded data. */
    fun clearGameDatacards11e() {
        viewModelScope.coroutineScope.launch {
            // Offload clearing to the Default dispatcher
            withContext(Dispatchers.Default) {
                clearGameDatacards11eWorker()
            }
            // The flows are reset only after the worker has finished, so observers never see empty
            // lists while the clear is still running.
            _factions.value = emptyList()
            _stratagems.value = emptyList()
            _detachments.value = emptyList()
            _filteredStratagems.value = emptyList()
            _hasFactionsData.value = false
            _hasStratagemsData.value = false
            _lastUpdateTime.value = "Never"
        }
    }

    private suspend fun clearGameDatacards11eWorker() {
    }

    internal fun relativeLastUpdated(timestampMillis: Long?): String {
        // A null timestamp gives the same "Never" text that the update-time state starts with and
        // is reset to.
        if (timestampMillis == null) return "Never"
        val now = Clock.System.now().toEpochMilliseconds()
        val seconds = (now - timestampMillis) / 1000
        // Integer division truncates, so 90 s gives "1 minute ago" and 7200 s gives "2 hours ago".
        // A timestamp in the future gives negative seconds, which falls into "Just now".
        return when {
            seconds < 60 -> "Just now"
            seconds < 3600 -> "${seconds / 60} minute${if (seconds / 60 > 1) "s" else ""} ago"
            seconds < 86400 -> "${seconds / 3600} hour${if (seconds / 3600 > 1) "s" else ""} ago"
            else -> "${seconds / 86400} day${if (seconds / 86400 > 1) "s" else ""} ago"
        }
    }

    /**
     * Load both factions and stratagems from cache or API
     * forceRefresh: If true, bypass cache and fetch fresh data from API
     */
    fun loadData(
        forceRefresh: Boolean = false
    ) {
        ForcesLog.d("[StrategemsViewModel] loadData() called - forceRefresh: $forceRefresh")
        ForcesLog.d("[StrategemsViewModel]   Current hasFactionsData: ${_hasFactionsData.value}")
        ForcesLog.d("[StrategemsViewModel]   Current hasStratagemsData: ${_hasStratagemsData.value}")

        viewModelScope.coroutineScope.launch {
            try {
                _isLoadingFactions.value = true
                _isLoadingStratagems.value = true
                _errorMessage.value = null

                // Fast check to see if we have ANY data in Room - offload to Default dispatcher
                val hasRoomData = withContext(Dispatchers.Default) {
                    cacheManager.hasAnyData()
                }

                // Check if we need to refresh from API
                val isCacheFresh = !cacheManager.needsRefresh()

                // Fresh Room data is used as is; otherwise download from API first
                val canLoadFromRoom = if (!forceRefresh && hasRoomData && isCacheFresh) {
                    true
                } else {
                    downloadAndPersist()
                }

                if (canLoadFromRoom) {
                    loadFromRoom()
                }

                // Set on both paths, so a refresh that skips loading from Room still updates the
                // displayed time.
                _lastUpdateTime.value = cacheManager.getTimeSinceLastUpdate()
            } catch (e: Exception) {
                _errorMessage.value = "Failed to load data: ${e.message}"
                _hasFactionsData.value = false
                _hasStratagemsData.value = false
            } finally {
                _isLoadingFactions.value = false
                _isLoadingStratagems.value = false
            }
        }
    }

}
