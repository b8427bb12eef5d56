/*
 * Fetches top-unit statistics for a game system and exposes them sorted by a user-selectable key,
 * along with a loading flag. load stores the repository's raw list in a private flow. The
 * collector started in init combines that list with the current sort option and republishes a
 * descending-sorted copy whenever either changes. Because setSortOption only swaps the key,
 * re-sorting happens locally without another fetch.
 */
package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.meta.models.BasicGameSystemTypeReportDTO
import com.selvivia.forcescore.meta.models.UnitMetaStatDTO
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MetaTopUnitsViewModel(
    private val metaRepository: MetaRepository
) : ViewModel() {

    /**
     * Raw list as returned by the repository; only the combine in init reads it.
     */
    private val _allStats = MutableStateFlow<List<UnitMetaStatDTO>>(viewModelScope, emptyList())
    private val _sortedStats = MutableStateFlow<List<UnitMetaStatDTO>>(viewModelScope, emptyList())

    @NativeCoroutinesState
    val sortedStats: StateFlow<List<UnitMetaStatDTO>> = _sortedStats.asStateFlow()

    private val _isLoading = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _sortOption = MutableStateFlow(viewModelScope, TopUnitSortOption.POPULARITY)
    @NativeCoroutinesState
    val sortOption: StateFlow<TopUnitSortOption> = _sortOption.asStateFlow()

    init {
        viewModelScope.coroutineScope.launch {
            // combine emits once at start with an empty list and POPULARITY, then again on each
            // change to either input; the sort is stable, so ties keep repository order.
            combine(_allStats, _sortOption) { stats, sort ->
                when (sort) {
                    TopUnitSortOption.POPULARITY -> stats.sortedByDescending { it.percentOfArmiesContaining }
                    TopUnitSortOption.AVERAGE_COUNT -> stats.sortedByDescending { it.meanAmount }
                    TopUnitSortOption.MOST_COMMON -> stats.sortedByDescending { it.mostCommonAmount }
                }
            }.collect { sorted ->
                _sortedStats.value = sorted
            }
        }
    }

    fun setSortOption(option: TopUnitSortOption) {
        _sortOption.value = option
    }

    fun load(gameSystem: String) {
        // Each call launches its own coroutine and earlier ones are not cancelled, so with
        // overlapping calls the last to finish sets the stats and the first to finish clears
        // isLoading.
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            try {
                val result: BasicGameSystemTypeReportDTO = metaRepository.getTopUnits(gameSystem)
                _allStats.value = result.unitMetaStats
            } catch (e: Exception) {
                // Failures are only logged; the previously loaded stats stay in place.
                ForcesLog.d("FORCES: MetaTopUnitsViewModel: Error loading top units: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }
}
