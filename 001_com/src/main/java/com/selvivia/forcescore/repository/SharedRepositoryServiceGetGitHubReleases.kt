package com.selvivia.forcescore.repository

import com.selvivia.forcescore.helpers.ForcesLog
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

/**
 * Get releases from a GitHub repository.
 *
 * This fetches the actual releases (not just tags) from GitHub's Releases API.
 *
 * @param githubUrl The GitHub repository URL (e.g., "https://github.com/owner/repo")
 * @param perPage Number of releases to fetch per page (1-100, default: 20)
 * @param page Page number to fetch (1-based, default: 1)
 * @return Result containing list of releases, or failure on error
 */
suspend fun SharedRepositoryService.getGitHubReleases(
    githubUrl: String,
    perPage: Int = 20,
    page: Int = 1
): Result<List<GitHubRelease>> {
    return try {
        // Extract owner/repo from GitHub URL
        val repoPath = githubUrl
            .removePrefix("https://github.com/")
            .removePrefix("http://github.com/")
            .removeSuffix("/")

        val parts = repoPath.split("/")
        // Fewer than two segments, such as "owner" alone or an empty string, returns failure here
        // directly instead of going through the catch below.
        if (parts.size < 2) {
            return Result.failure(Exception("Invalid GitHub URL format. Expected: https://github.com/owner/repo"))
        }

        // Only the first two segments are used, so "owner/repo/tree/main" still resolves to
        // owner/repo.
        val owner = parts[0]
        val repo = parts[1]

        // Validate pagination parameters
        val validPerPage = perPage.coerceIn(1, 100)
        // Out-of-range values are clamped, not rejected: perPage 250 becomes 100, 0 becomes 1, and
        // a page below 1 becomes 1.
        val validPage = page.coerceAtLeast(1) // Page numbers start at 1

        ForcesLog.d("GitHub API: Fetching releases for $owner/$repo (page=$validPage, per_page=$validPerPage)")

        // GitHub Releases API endpoint
        val apiUrl = "https://api.github.com/repos/$owner/$repo/releases?per_page=$validPerPage&page=$validPage"

        // Fetch and deserialize DTOs, then map to domain objects
        val releaseDTOs: List<GitHubReleaseDTO> = client.request {
            url(apiUrl)
            method = HttpMethod.Get
        }.body()

        ForcesLog.d("GitHub API: Found ${releaseDTOs.size} releases")

        val releases = releaseDTOs.map { it.toGitHubRelease() }

        Result.success(releases)

    } catch (e: Exception) {
        ForcesLog.d("GitHub API: Failed to get releases - ${e.message}")
        // Request and deserialization errors both end here, with the original exception kept as
        // the cause.
        Result.failure(Exception("Failed to fetch GitHub releases: ${e.message}", e))
    }
}
