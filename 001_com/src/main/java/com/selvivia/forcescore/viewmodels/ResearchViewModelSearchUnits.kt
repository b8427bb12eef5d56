/*
 * After a 300 ms pause, runs the fuzzy search off the main dispatcher and stores its results
 * sorted by the current sort mode.
 */
package com.selvivia.forcescore.viewmodels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ResearchViewModel.searchUnitsAfterDelay(query: String) {
    delay(300L)
    val results = withContext(Dispatchers.Default) { performFuzzySearch(query) }
    _state.value = _state.value.copy(
        searchResults = results.sortedFor(_state.value.sortMode)
    )
}
