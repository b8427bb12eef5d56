package com.selvivia.forcescore.repository

import com.selvivia.forcescore.helpers.ForcesLog
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Fetches the latest commit before a given timestamp using Ktor.
 */
internal suspend fun SharedRepositoryService.getCommitBefore(githubUrl: String, untilIso: String): Result<GitHubCommit?> {
    return try {
        // Parse GitHub URL to extract owner and repo
        val cleanUrl = githubUrl
            .removePrefix("https://github.com/")
            .removePrefix("http://github.com/")
            .removeSuffix("/")

        val parts = cleanUrl.split("/")
        if (parts.size < 2) {
            // This returns directly, without passing through the catch below.
            return Result.failure(Exception("Invalid GitHub URL format. Expected: https://github.com/owner/repo"))
        }

        val owner = parts[0]
        val repo = parts[1]

        // GitHub API endpoint for commits before a date
        val apiUrl = "https://api.github.com/repos/$owner/$repo/commits?until=$untilIso&per_page=1"

        val commits = client.get(apiUrl).body<List<GitHubCommitListEntryDTO>>()
        // With per_page=1 the list holds at most one entry. An empty list gives success(null).
        val commit = commits.firstOrNull()

        Result.success(commit?.toGitHubCommit())
    } catch (e: Exception) {
        ForcesLog.d("GitHub API: Failed to fetch commit before $untilIso - ${e.message}")
        // The original exception is kept as the cause.
        Result.failure(Exception("Failed to fetch GitHub commit: ${e.message}", e))
    }
}
