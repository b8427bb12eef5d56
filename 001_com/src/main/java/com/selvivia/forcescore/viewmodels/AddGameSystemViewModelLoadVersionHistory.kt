/*
 * Fills the version picker's list for one game system and then clears the loading flag; it runs in
 * a coroutine after the public loadVersionHistory has reset both. Commit-tracking systems get
 * recent commits plus monthly anchor commits older than the oldest recent one, and the others get
 * releases. Any thrown failure leaves an empty list.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.RepositoryVersionHistory

/** Load a bounded history for the version picker. */
internal suspend fun AddGameSystemViewModel.loadVersionHistory(
    tracksCommits: Boolean,
    gameSystem: GameSystemRepository,
    limit: Int,
    installedCommitSha: String?,
    installedVersion: String?
) {
    try {
        _versionHistory.value = if (tracksCommits) {
            val commits = repositoryService.getRecentCommits(
                gameSystem.githubUrl,
                limit
            ).getOrThrow()
            val recentHistory = RepositoryVersionHistory.fromCommits(commits, installedCommitSha)
            // Monthly anchors reaching back from the oldest recent commit; failed lookups are skipped.
            val oldestDate = commits.lastOrNull()?.let { RepositoryVersionHistory.dayOf(it.date) }
            // Anchor lookups run one after another. A failed lookup gives null and is dropped, and
            // with no recent commits no anchors are fetched.
            val anchorCommits = oldestDate?.let { oldest ->
                RepositoryVersionHistory.monthAnchors(oldest).mapNotNull { anchor ->
                    repositoryService
                        .getCommitBefore(gameSystem.githubUrl, "${anchor}T00:00:00Z")
                        .getOrNull()
                }
            }.orEmpty()
            recentHistory + RepositoryVersionHistory.anchorOptions(
                anchorCommits, recentHistory, installedCommitSha
            )
        } else {
            RepositoryVersionHistory.fromReleases(
                repositoryService.getGitHubReleases(gameSystem.githubUrl, limit).getOrThrow(),
                installedVersion
            )
        }
    } catch (e: Exception) {
        ForcesLog.d("AddGameSystem: Failed to load version history: ${e.message}")
        // An empty list rather than null marks the load as finished.
        _versionHistory.value = emptyList()
    } finally {
        // Runs on success and on failure, so the loading flag is always cleared.
        _isLoadingVersionHistory.value = false
    }
}
