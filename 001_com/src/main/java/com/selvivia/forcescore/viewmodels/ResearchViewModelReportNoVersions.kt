package com.selvivia.forcescore.viewmodels

/**
 * Reports a failure when no versions are available for a repository.
 */
internal suspend fun ResearchViewModel.reportNoVersions() {
    // Loading is cleared too, so the screen does not stay loading.
    _state.value = _state.value.copy(
        isLoading = false,
        error = "No versions available for this repository"
    )
}
