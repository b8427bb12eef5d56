package com.selvivia.forcescore.viewmodels

import com.selvivia.forcesmodels.GameSystem

/**
 *          AddForceBottomSheetUiState
 *
 * Listing of the forces and catalogues for the currently active filter
 * Contains 'catalogues', the catalogues that can be chosen
 * Contains 'forceEntries', the list of forces in the
 *      currently active catalogue
 * Contains 'view' to track whether the user is browsing the available catalogues,
 *      or current active forces
 * The 'gameSystem' filter defaults to null
 */
data class AddForceBottomSheetUiState(
    val catalogues : List<String> = emptyList(),
    val displayItems: List<CatalogueDisplayItem> = emptyList(),
    val selectedCatalogue: String? = null,
    val forceEntries: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val view: AddForceView = AddForceView.CATALOGUES,
    val gameSystem: GameSystem? = null
)
