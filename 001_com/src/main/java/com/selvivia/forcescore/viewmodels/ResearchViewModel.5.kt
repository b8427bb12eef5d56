package com.selvivia.forcescore.viewmodels

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ResearchViewModel : ViewModel() {

    private val _state = MutableStateFlow(ResearchState())

    // Running search, cancelled when a new one starts
    private var searchJob: Job? = null

    // Cached data for filtering
    private var catalogueUnits: List<CatalogueUnit> = emptyList()

    /**
     * The query is stored before any branch, so the state always shows the latest text even when
     * results are cleared. A blank query never starts a search job.
     */
    fun searchUnits(query: String) {
        // Store the new query
        _state.value = _state.value.copy(searchQuery = query)

        // Cancel previous search
        searchJob?.cancel()

        // Handle empty query
        if (query.isBlank()) {
            // If catalogues are selected, show all their units
            val selectedCatalogues = _state.value.selectedCatalogues
            // With a blank query, the results list every unit from the selected catalogues.
            if (selectedCatalogues.isNotEmpty()) {
                val allUnitsInSelectedCatalogues = applyCustomFilters(
                    catalogueUnits.filter { it.catalogueName in selectedCatalogues }
                ).map { unit ->
                    SearchResult(
                        id = unit.id,
                        name = unit.name,
                        catalogueName = unit.catalogueName,
                        points = unit.points,
                        role = unit.role,
                        repositoryId = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.UNIT,
                    )
                }
                _state.value = _state.value.copy(
                    searchResults = allUnitsInSelectedCatalogues.sortedFor(_state.value.sortMode)
                )
            } else {
                // No catalogues selected, clear results
                _state.value = _state.value.copy(
                    searchResults = emptyList()
                )
            }
            return
        }

        // Check if we have units to search
        if (catalogueUnits.isEmpty()) {
            // Results are cleared explicitly so results from an earlier query do not stay on
            // screen.
            _state.value = _state.value.copy(
                searchResults = emptyList()
            )
            return
        }

        // Launch the search in the background
        searchJob = viewModelScope.coroutineScope.launch {
            // Local search over the cached units, ignoring typographic quote differences
            val normalizedQuery = normalizeQuotes(query).trim()
            // Both the unit name and the query are normalized, so a query typed with a curly
            // apostrophe matches a name stored with a straight one, and the reverse. Case is
            // ignored too.
            val matchingUnits = catalogueUnits.filter { unit ->
                normalizeQuotes(unit.name).contains(normalizedQuery, ignoreCase = true)
            }
            val results = applyCustomFilters(matchingUnits).map { unit ->
                SearchResult(
                    id = unit.id,
                    name = unit.name,
                    catalogueName = unit.catalogueName,
                    points = unit.points,
                    role = unit.role,
                    repositoryId = _state.value.selectedRepository?.id,
                    resultType = SearchResultType.UNIT,
                )
            }
            // The sort mode and repository are read when the job finishes, not when it was
            // launched.
            _state.value = _state.value.copy(
                searchResults = results.sortedFor(_state.value.sortMode)
            )
        }
    }

    /**
     * Normalizes typographic quotes and apostrophes to plain ASCII equivalents for search matching.
     * Handles: U+2019 RIGHT SINGLE QUOTATION MARK, U+02BC MODIFIER LETTER APOSTROPHE,
     * U+0060 GRAVE ACCENT, U+00B4 ACUTE ACCENT, U+2018 LEFT SINGLE QUOTATION MARK.
     */
    private fun normalizeQuotes(text: String): String =
        text.replace('\u2019', '\'')
            .replace('\u02BC', '\'')
            .replace('`', '\'')
            .replace('\u00B4', '\'')
            .replace('\u2018', '\'')

}
