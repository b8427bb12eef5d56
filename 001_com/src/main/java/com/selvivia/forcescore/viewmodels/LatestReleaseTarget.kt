package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.ReleaseDrift
import com.selvivia.forcescore.repository.RepositoryMetaFormatter
import com.selvivia.forcescore.repository.RepositoryTracking
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Resolves a repository's newest release as a download target, applying the tracking policy.
 *
 * Drift is judged by the number of commits the branch is ahead of the release tag and, when
 * that count is unavailable, by comparing the release date with the branch head's date.
 *
 * Returns null whenever the branch should be used instead (the release has drifted behind it
 * and the repository does not track releases, no usable release, or a request fails).
 */
internal suspend fun AddGameSystemViewModel.getLatestReleaseTarget(gameSystem: GameSystemRepository): DownloadTarget? {
    try {
        // Extract owner/repo from GitHub URL
        val urlParts = gameSystem.githubUrl.removePrefix("https://github.com/").split("/")
        if (urlParts.size < 2) return null
        val owner = urlParts[0]
        val repo = urlParts[1]

        val url = "https://api.github.com/repos/$owner/$repo/releases/latest"
        val release: GitHubRelease = client.get(url).body()
        ForcesLog.d("AddGameSystem: /releases/latest tag='${release.tag_name}' for ${gameSystem.displayName}")

        // A null count means the date comparison below has to decide drift instead.
        val commitsAhead = ReleaseDrift.fetchCommitsAhead(client, gameSystem.githubUrl, release.tag_name)
        // The branch head date is only fetched when the commit count is unavailable.
        val branchHeadDate = if (commitsAhead != null) null else getLatestCommitDate(owner, repo)
        val releaseDate = RepositoryMetaFormatter.parseIsoToEpochMs(release.published_at)
        val branchDate = RepositoryMetaFormatter.parseIsoToEpochMs(branchHeadDate)

        ForcesLog.d("AddGameSystem: release='${release.tag_name}' (${release.published_at}) " +
            "commitsAhead=${commitsAhead ?: "unknown"} headDate=${branchHeadDate ?: "not fetched"}")
        // Repositories tracking releases always use the release.
        if (gameSystem.tracking != RepositoryTracking.RELEASES &&
            ReleaseDrift.prefersBranch(commitsAhead, releaseDate, branchDate)) {
            ForcesLog.d("AddGameSystem: Release has drifted behind the branch — using the branch")
            return null
        }

        // Use the tag-based archive URL
        val archiveUrl = "${gameSystem.githubUrl}/archive/refs/tags/${release.tag_name}.zip"
        ForcesLog.d("AddGameSystem: Using release ${release.tag_name} for ${gameSystem.displayName}")
        // For example, the repository URL ".../a/b" with tag "v1.2" downloads
        // ".../a/b/archive/refs/tags/v1.2.zip".
        return DownloadTarget(archiveUrl, release.tag_name)

    } catch (e: Exception) {
        // Any exception from the requests or parsing ends here, so the caller falls back to the
        // branch instead of failing.
        ForcesLog.d("AddGameSystem: No release found for ${gameSystem.displayName}: ${e.message}")
    }
    return null
}
