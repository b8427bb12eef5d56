/*
 * Four display states for popular loadout options; only Loaded carries data.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.meta.models.UnitLoadoutOptionDTO

sealed class PopularOptionsUiState {
    data object Hidden : PopularOptionsUiState()
    data object Loading : PopularOptionsUiState()
    /**
     * Holds an army count and a list of top loadouts, as given by the caller.
     */
    data class Loaded(val armiesWithUnit: Int, val topLoadouts: List<UnitLoadoutOptionDTO>) : PopularOptionsUiState()
    data object Error : PopularOptionsUiState()
}
