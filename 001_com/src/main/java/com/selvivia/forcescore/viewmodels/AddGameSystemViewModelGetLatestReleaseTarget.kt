package com.selvivia.forcescore.viewmodels

import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Queries the GitHub Releases API to find the latest release for a repo.
 * Returns a DownloadTarget for the source zip, or null if no release is found.
 * Skips releases if the latest commit date is significantly newer than
 * the release publish date (dev branch has moved ahead).
 */
internal suspend fun AddGameSystemViewModel.getLatestReleaseTarget(
    gameSystem: GameSystemRepository
): DownloadTarget? {
    return try {
        val parts = gameSystem.githubUrl.removePrefix("https://github.com/").split("/")
        if (parts.size < 2) return null
        val owner = parts[0]
        val repo = parts[1]

        val response = client.get(
            "https://api.github.com/repos/$owner/$repo/releases/latest"
        )

        val release: GitHubRelease = response.body()
        println("AddGameSystem: /releases/latest tag='${release.tag_name}' for ${gameSystem.displayName}")

        // A null commit date leaves the age check below unable to reject the release.
        val latestCommitDate = getLatestCommitDate(owner, repo)
        val releaseMs = parseIso8601ToEpochMs(release.published_at)
        val commitMs = latestCommitDate?.let { parseIso8601ToEpochMs(it) }
        // Whole days, truncated: a commit 200.5 days after the release gives 200. Only the logs
        // use this; the check compares milliseconds.
        val diffDays = if (releaseMs != null && commitMs != null) (commitMs - releaseMs) / 86400000L else null

        println(
            "AddGameSystem: release='${release.published_at}' commit='$latestCommitDate' " +
                "diff=${diffDays?.let { "${it}d" } ?: "unknown"} threshold=180d"
        )

        // 15552000000 ms = 180 days
        if (releaseMs != null && commitMs != null && commitMs - releaseMs > 15552000000L) {
            println("AddGameSystem: Commit is ${diffDays}d newer than release — using master branch")
            return null
        }

        val archiveUrl = "${gameSystem.githubUrl}/archive/refs/tags/${release.tag_name}.zip"
        println("AddGameSystem: Using release ${release.tag_name} for ${gameSystem.displayName}")
        DownloadTarget(archiveUrl, release.tag_name)
    } catch (e: Exception) {
        println("AddGameSystem: No release found for ${gameSystem.displayName}: ${e.message}")
        null
    }
}
