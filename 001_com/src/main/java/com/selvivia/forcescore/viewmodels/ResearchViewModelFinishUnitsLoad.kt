package com.selvivia.forcescore.viewmodels

/**
 * Completes a units load, updates state and available catalogues.
 */
internal suspend fun ResearchViewModel.finishUnitsLoad() {
    // Only the loading flag changes; any earlier error stays in state.
    _state.value = _state.value.copy(
        isLoading = false
    )

    // Update available catalogues from loaded units
    updateAvailableCatalogues()
}
