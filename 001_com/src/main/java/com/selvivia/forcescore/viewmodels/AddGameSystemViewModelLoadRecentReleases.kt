package com.selvivia.forcescore.viewmodels

import io.ktor.client.call.body
import io.ktor.client.request.get

private class AddGameSystemViewModelLoadRecentReleases(
    private val gameSystem: GameSystemRepository,
    private val viewModel: AddGameSystemViewModel,
) {
    /**
     * Fetches up to three release tags for the repository in githubUrl and publishes them to the
     * view model, or an empty list on failure.
     */
    internal suspend fun invokeSuspend() {
        try {
            val trimmed = gameSystem.githubUrl.removePrefix("https://github.com/")
            val parts = trimmed.split("/")
            if (parts.size >= 2) {
                val owner = parts[0]
                val repo = parts[1]
                val url = "https://api.github.com/repos/$owner/$repo/releases?per_page=3&page=1"
                
                // Only each release's tag_name is kept, in response order.
                val releases = viewModel.client.get(url).body<List<GitHubRelease>>()
                viewModel._recentReleaseTags.value = releases.map { it.tag_name }
            } else {
                viewModel._recentReleaseTags.value = emptyList()
            }
        } catch (e: Exception) {
            println("AddGameSystem: Failed to load recent releases: ${e.message}")
            viewModel._recentReleaseTags.value = emptyList()
        } finally {
            // Runs after success, the empty branch or a caught exception, so the loading flag is
            // always cleared.
            viewModel._isLoadingReleases.value = false
        }
    }
}
