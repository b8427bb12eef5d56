package com.selvivia.forcescore.repository

import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Fetches one page of releases for a GitHub repository.
 * Max 100 releases per page.
 */
internal suspend fun SharedRepositoryService.getGitHubReleases(
    githubUrl: String,
    perPage: Int = 100,
    page: Int = 1
): Result<List<GitHubRelease>> {
    return try {
        // Extract owner and repo from GitHub URL
        val urlParts = githubUrl
            .removePrefix("https://github.com/")
            .removePrefix("http://github.com/")
            .removeSuffix("/")
            .split("/")

        if (urlParts.size < 2) {
            return Result.failure(Exception("Invalid GitHub URL format. Expected: https://github.com/owner/repo"))
        }

        val owner = urlParts[0]
        val repo = urlParts[1]

        // Validate per_page (GitHub max is 100)
        val validPerPage = perPage.coerceIn(1, 100)
        // Out-of-range values are clamped rather than rejected: perPage 0 becomes 1, 250 becomes
        // 100, and page -3 becomes 1.
        val validPage = page.coerceAtLeast(1)

        println("GitHub API: Fetching releases for $owner/$repo (page=$validPage, per_page=$validPerPage)")

        // Call GitHub Releases API
        val apiUrl = "https://api.github.com/repos/$owner/$repo/releases?per_page=$validPerPage&page=$validPage"
        val response = client.get(apiUrl).body<List<GitHubReleaseDTO>>()

        println("GitHub API: Found ${response.size} releases")

        // Convert DTOs to domain objects
        val releases = response.map { it.toGitHubRelease() }

        Result.success(releases)
    } catch (e: Exception) {
        println("GitHub API: Failed to get releases - ${e.message}")
        // Keeps the original exception as the cause.
        Result.failure(Exception("Failed to fetch GitHub releases: ${e.message}", e))
    }
}
