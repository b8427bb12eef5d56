/*
 * Switches the research screen to a repository and an optional game system file. It first loads
 * the saved filter choices for that pair. It then resets search, selection and catalogue state
 * with loading on, loads the units and reruns the search. Finally it fills the edition-specific
 * lists of stratagems, deployment maps, missions, battleplans or battle tactics. Each edition
 * branch empties the lists belonging to the other editions, so content from the previously
 * selected repository does not linger.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.repository.Repository

internal suspend fun ResearchViewModel.selectRepositoryBlock(
    repository: Repository,
    gameSystemFilename: String?
) {
    ForcesLog.d("ResearchViewModel: selectRepository called with repository='${repository.name}', gameSystemFilename='$gameSystemFilename'")
    // The saved selectedCatalogues, hideLegends and hideCrucible values are keyed by both the
    // repository and the game system file, so each pair keeps its own filters.
    val filterKey = researchFilterKey(repository, gameSystemFilename)
    val prefs = loadResearchFilterPrefs(filterKey)
    // The hide-legends and hide-crucible toggles are offered only for 40k 10th or 11th edition
    // repositories, though their saved values are restored regardless.
    _state.value = _state.value.copy(
        isLoading = true,
        searchQuery = "",
        searchResults = emptyList(),
        selectedUnit = null,
        selectedRepository = repository,
        selectedGameSystemFilename = gameSystemFilename,
        availableCatalogues = emptyList(),
        selectedCatalogues = prefs.selectedCatalogues,
        showCatalogueFilter = false,
        hideLegends = prefs.hideLegends,
        supportsHideLegendsFilter = is40k10thEdition(repository) || is40k11thEdition(repository),
        hideCrucible = prefs.hideCrucible,
        supportsHideCrucibleFilter = is40k10thEdition(repository) || is40k11thEdition(repository)
    )
    loadUnitsFromRepository(repository, gameSystemFilename)
    // The query was cleared above, so this reruns the search with an empty query against the
    // freshly loaded units.
    searchUnits(_state.value.searchQuery)

    // Checks run in order, so a repository matching more than one edition test takes the first
    // matching branch.
    if (is40k10thEdition(repository)) {
        ForcesLog.d("ResearchViewModel: Loading strategems and deployment maps for 40k 10e repository")
        loadStrategemsFor40k10e()
        loadDeploymentMapsFor40k10e()
        aosBattleplans = emptyList()
        aosBattleTactics = emptyList()
        w40k11ePrimaryMissions = emptyList()
        w40k11eSecondaryMissions = emptyList()
    } else if (is40k11thEdition(repository)) {
        ForcesLog.d("ResearchViewModel: Loading strategems + missions for 40k 11e repository (game-datacards)")
        loadStrategemsFor40k11e()
        loadMissionsFor40k11e()
        deploymentMaps = emptyList()
        primaryMissions = emptyList()
        aosBattleplans = emptyList()
        aosBattleTactics = emptyList()
    } else if (isAoS4thEdition(repository)) {
        ForcesLog.d("ResearchViewModel: Loading battleplans and battle tactics for AoS 4e repository")
        loadAoSMissionsFor4e()
        strategems = emptyList()
        deploymentMaps = emptyList()
        primaryMissions = emptyList()
        w40k11ePrimaryMissions = emptyList()
        w40k11eSecondaryMissions = emptyList()
    } else {
        strategems = emptyList()
        primaryMissions = emptyList()
        deploymentMaps = emptyList()
        aosBattleplans = emptyList()
        aosBattleTactics = emptyList()
        w40k11ePrimaryMissions = emptyList()
        w40k11eSecondaryMissions = emptyList()
    }
}
