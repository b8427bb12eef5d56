/*
 * Exposes roster statistics to the UI through three state flows: a processing state, the computed
 * stats and an error message. loadStats asks the repository whether its cached stats are stale,
 * recomputes only in that case, then reads the stored result. refresh always recomputes before
 * reading. Both launch in the view model's coroutine scope, clear the error first, and on any
 * exception set an error message and ERROR while leaving previously loaded stats untouched.
 */
package com.selvivia.forcescore.stats

import com.selvivia.forcescore.helpers.ForcesLog
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

open class StatsViewModel(
    private val repository: StatsRepository,
    private val provider: RosterDataProvider
) : ViewModel() {

    enum class ProcessingState {
        IDLE, PROCESSING, COMPLETE, ERROR
    }

    /**
     * Starts at IDLE and is changed only by loadStats and refresh.
     */
    private val _processingState = MutableStateFlow(ProcessingState.IDLE)
    @NativeCoroutinesState
    val processingState: StateFlow<ProcessingState> = _processingState.asStateFlow()

    private val _stats = MutableStateFlow<ComputedStats?>(null)
    @NativeCoroutinesState
    val stats: StateFlow<ComputedStats?> = _stats.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    @NativeCoroutinesState
    val error: StateFlow<String?> = _error.asStateFlow()

    fun loadStats() {
        viewModelScope.coroutineScope.launch {
            try {
                _error.value = null

                // Only show the processing state when no stats have been loaded yet;
                // otherwise keep showing the existing data.
                if (_stats.value == null) {
                    _processingState.value = ProcessingState.PROCESSING
                }

                // Check if cached stats are still valid
                val isStale = repository.isStale()

                // Only recompute if stale
                if (isStale) {
                    ForcesLog.d("FORCES: Stats are stale, recomputing...")
                    // A stale cache switches to PROCESSING even when stats are already shown,
                    // overriding the earlier rule so the UI can reflect the recompute.
                    _processingState.value = ProcessingState.PROCESSING
                    repository.computeAndStore(provider)
                }

                // Load the computed stats
                val computedStats = repository.getComputedStats()
                ForcesLog.d("FORCES: Loaded stats: totalRosters=${computedStats?.totalRosterCount}, totalPoints=${computedStats?.totalPointsBuilt}")
                _stats.value = computedStats
                _processingState.value = ProcessingState.COMPLETE
            } catch (e: Exception) {
                // A null exception message is rendered by the string template as the text null.
                _error.value = "Failed to load stats: ${e.message}"
                _processingState.value = ProcessingState.ERROR
            }
        }
    }

    fun refresh() {
        viewModelScope.coroutineScope.launch {
            try {
                _error.value = null
                // Unlike loadStats, this always shows PROCESSING, even over existing stats.
                _processingState.value = ProcessingState.PROCESSING

                // Recomputes without consulting isStale.
                repository.computeAndStore(provider)

                val computedStats = repository.getComputedStats()
                _stats.value = computedStats
                _processingState.value = ProcessingState.COMPLETE
            } catch (e: Exception) {
                _error.value = "Failed to refresh stats: ${e.message}"
                _processingState.value = ProcessingState.ERROR
            }
        }
    }

    fun clearError() {
        // Only the message is cleared; processingState stays ERROR until the next load or refresh.
        _error.value = null
    }
}
