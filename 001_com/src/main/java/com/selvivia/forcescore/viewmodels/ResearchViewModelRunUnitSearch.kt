package com.selvivia.forcescore.viewmodels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Execute search in background thread
 */
private suspend fun ResearchViewModel.runUnitSearch(query: String) {
    // The search runs on Dispatchers.Default; the state update below happens after returning to
    // the caller's context.
    val results = withContext(Dispatchers.Default) {
        performFuzzySearch(query)
    }

    println("ResearchViewModel: Found ${results.size} results for '$query'")

    // Debug: If searching for Vampire, check if we have any Vampire units at all
    if (query.contains("vampire", ignoreCase = true) && results.isEmpty()) {
        println("ResearchViewModel: ⚠️ No Vampire results found! Checking catalogueUnits...")
        val vampireUnits = catalogueUnits.filter {
            it.name.contains("vampire", ignoreCase = true)
        }
        println("ResearchViewModel: Found ${vampireUnits.size} Vampire units in cache: ${vampireUnits.map { it.name }}")
    }

    // copy replaces only searchResults and keeps the other state fields.
    _state.value = _state.value.copy(
        searchResults = results
    )
}
