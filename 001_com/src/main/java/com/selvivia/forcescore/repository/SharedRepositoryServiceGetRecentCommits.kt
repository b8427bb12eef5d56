/*
 * Lists up to a requested number of recent commits for a github.com repository URL by paging the
 * GitHub commits API, then converts them to GitHubCommit values inside a Result; any network or
 * decoding error becomes a failure.
 */
package com.selvivia.forcescore.repository

import com.selvivia.forcescore.helpers.ForcesLog
import io.ktor.client.call.body
import io.ktor.client.request.get

internal suspend fun SharedRepositoryService.fetchRecentCommits(
    githubUrl: String,
    limit: Int
): Result<List<GitHubCommit>> {
    return try {
        // Parse GitHub URL: https://github.com/owner/repo
        val parts = githubUrl.removePrefix("https://github.com/")
            .removePrefix("http://github.com/")
            .removeSuffix("/")
            .split("/")

        if (parts.size < 2) {
            return Result.failure(Exception("Invalid GitHub URL format. Expected: https://github.com/owner/repo"))
        }

        val owner = parts[0]
        val repo = parts[1]

        // Page through the commits endpoint until enough commits are collected
        // or a page comes back shorter than the requested page size.
        val target = limit.coerceAtLeast(1)
        // For example, a limit of 250 gives perPage 100, so pages 1 to 3 fetch up to 300 commits,
        // while a limit of 0 or less still asks for one.
        val perPage = minOf(100, target)
        val collected = mutableListOf<GitHubCommitListEntryDTO>()
        var page = 1
        while (collected.size < target) {
            val apiUrl = "https://api.github.com/repos/$owner/$repo/commits?per_page=$perPage&page=$page"
            val response = client.get(apiUrl)
            val batch = response.body<List<GitHubCommitListEntryDTO>>()
            collected.addAll(batch)
            // A short page means the history has run out, so the loop stops even when fewer than
            // target commits were collected.
            if (batch.size < perPage) break
            page++
        }

        ForcesLog.d("GitHub API: Found ${collected.size} recent commits for $owner/$repo")
        // Drop commits with a repeated SHA
        val unique = collected.take(target).distinctBy { it.sha }
        Result.success(unique.map { it.toGitHubCommit() })
    } catch (e: Exception) {
        ForcesLog.d("GitHub API: Failed to list commits - ${e.message}")
        Result.failure(Exception("Failed to fetch GitHub commits: ${e.message}", e))
    }
}
