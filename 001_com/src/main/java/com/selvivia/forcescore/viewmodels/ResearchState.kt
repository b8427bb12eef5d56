/*
 * Holds one immutable snapshot of research search state: the query and its results, the selected
 * unit, the repository and game system choice, the catalogue filters and the sort mode. Since it
 * is a data class, a change is made with copy, which builds a new instance.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.research.ResearchCatalogueOption
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

/**
 * A state built with no arguments has no selection, no error and empty lists. Crucible entries
 * start hidden while legends start shown. Neither filter is marked as supported, and results sort
 * by NAME.
 */
data class ResearchState(
    val isLoading: Boolean = false,
    val isLoadingRepositories: Boolean = false,
    val searchQuery: String = "",
    val searchResults: List<SearchResult> = emptyList(),
    val selectedUnit: GenericUnit? = null,
    val selectedUnitResult: SearchResult? = null,
    val currentResources: RosterEditingResources? = null,
    val error: String? = null,
    val repositories: List<Repository> = emptyList(),
    val flattenedGameSystems: List<RepositoryGameSystem> = emptyList(),
    val selectedRepository: Repository? = null,
    val selectedGameSystemFilename: String? = null,
    val availableCatalogues: List<String> = emptyList(),
    val availableCatalogueOptions: List<ResearchCatalogueOption> = emptyList(),
    val selectedCatalogues: Set<String> = emptySet(),
    val showCatalogueFilter: Boolean = false,
    val hideLegends: Boolean = false,
    val supportsHideLegendsFilter: Boolean = false,
    val hideCrucible: Boolean = true,
    val supportsHideCrucibleFilter: Boolean = false,
    val sortMode: ResearchSortMode = ResearchSortMode.NAME
)
