package com.selvivia.forcescore.viewmodels

/**
 * Refreshes the repositories through the repository helper.
 */
internal suspend fun ResearchViewModel.refreshRepositories() {
    // Sets no loading or error state; callers handle that themselves.
    repositoryHelper.refresh()
}
