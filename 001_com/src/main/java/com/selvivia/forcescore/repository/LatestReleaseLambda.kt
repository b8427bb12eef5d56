/*
 * Reduces a GitHub repository URL to owner and repo, fetches that repository's latest release from
 * the GitHub REST API through the shared client, and converts the response into a GitHub release.
 * Any exception raised along the way is caught and returned as a failed Result instead of being
 * thrown.
 */
package com.selvivia.forcescore.repository

import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Fetch the latest release from a GitHub repository
 */
class LatestReleaseLambda(
    private val githubUrl: String,
    private val service: SharedRepositoryService
) {

    suspend operator fun invoke(): Result<GitHubRelease> {
        return try {
            // Normalize the GitHub URL
            val sanitizedGithubUrl = githubUrl.removePrefix("https://github.com/")
                .removePrefix("http://github.com/")
                .removeSuffix("/")

            // Extract owner and repo from URL like "owner/repo"
            val parts = sanitizedGithubUrl.split("/")
            // A bare "owner" gives fewer than two parts, while "owner/repo/tree/main" passes and
            // only its first two segments are used.
            if (parts.size < 2) {
                return Result.failure(Exception("Invalid GitHub URL format. Expected: https://github.com/owner/repo"))
            }
            val (owner, repo) = parts

            println("GitHub API: Fetching latest release for $owner/$repo")

            val apiUrl = "https://api.github.com/repos/$owner/$repo/releases/latest"
            val response = service.client.get(apiUrl)

            val releaseDTO: GitHubReleaseDTO = response.body()

            println("GitHub API: Found release ${releaseDTO.tag_name}")

            Result.success(releaseDTO.toGitHubRelease())
        } catch (e: Exception) {
            println("GitHub API: Failed to get latest release - ${e.message}")
            // The caught exception is kept as the cause so callers can still inspect it.
            Result.failure(Exception("Failed to fetch latest GitHub release: ${e.message}", e))
        }
    }
}
