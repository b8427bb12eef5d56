/*
 * Turns a github.com repository URL into a GitHub API request for that owner and repo's latest
 * release, and returns the decoded release as a Result, with every failure wrapped rather than
 * thrown.
 */
package com.selvivia.forcescore.repository

import com.selvivia.forcescore.helpers.ForcesLog
import io.ktor.client.call.body
import io.ktor.client.request.get

internal suspend fun SharedRepositoryService.fetchLatestGitHubRelease(
    githubUrl: String
): Result<GitHubRelease> {
    return try {
        // Parse GitHub URL: https://github.com/owner/repo
        val parts = githubUrl.removePrefix("https://github.com/")
            .removePrefix("http://github.com/")
            .removeSuffix("/")
            .split("/")

        // Only the first two path segments are used, so a URL with extra segments still resolves,
        // while an empty string or a bare owner fails here.
        if (parts.size < 2) {
            return Result.failure(Exception("Invalid GitHub URL format. Expected: https://github.com/owner/repo"))
        }

        val owner = parts[0]
        val repo = parts[1]

        ForcesLog.d("GitHub API: Fetching latest release for $owner/$repo")

        val apiUrl = "https://api.github.com/repos/$owner/$repo/releases/latest"

        val response = client.get(apiUrl)

        // Decoding errors are caught below the same way as network errors.
        val release = response.body<GitHubReleaseDTO>()

        ForcesLog.d("GitHub API: Found release ${release.tag_name}")
        Result.success(release.toGitHubRelease())
    } catch (e: Exception) {
        ForcesLog.d("GitHub API: Failed to get latest release - ${e.message}")
        Result.failure(Exception("Failed to fetch latest GitHub release: ${e.message}", e))
    }
}
