/*
 * Fetches the newest commit on a branch of a GitHub repository by turning a github.com web URL
 * into a GitHub REST commits endpoint and requesting it with the shared service's client. Errors
 * become Result.failure, except coroutine cancellation, which is rethrown; a failed "master"
 * lookup is retried once with "main".
 */
package com.selvivia.forcescore.repository

import com.selvivia.forcescore.helpers.ForcesLog
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun fetchLatestCommit(
    service: SharedRepositoryService,
    githubUrl: String,
    branch: String,
): Result<GitHubCommitDTO> {
    return try {
        val parts =
            githubUrl
                .removePrefix("https://github.com/")
                .removePrefix("http://github.com/")
                .removeSuffix("/")
                .split("/")
        if (parts.size < 2) {
            return Result.failure(Exception("Invalid GitHub URL format"))
        }

        val owner = parts[0]
        val repo = parts[1]
        val apiUrl = "https://api.github.com/repos/$owner/$repo/commits/$branch"

        val commit = service.client.get(apiUrl).body<GitHubCommitDTO>()
        ForcesLog.d("GitHub API: Latest commit on $owner/$repo/$branch is ${commit.sha.take(7)}")
        Result.success(commit)
    } catch (e: Exception) {
        // Cancellation must propagate so the calling coroutine actually stops instead of seeing an
        // ordinary failure.
        if (e is CancellationException) throw e
        // A repository whose default branch is "main" fails for "master", so retry with "main"
        if (branch == "master") {
            try {
                // The invalid-URL case returns rather than throws, so this retry only runs after
                // parsing has already succeeded.
                val parts =
                    githubUrl
                        .removePrefix("https://github.com/")
                        .removePrefix("http://github.com/")
                        .removeSuffix("/")
                        .split("/")
                val owner = parts[0]
                val repo = parts[1]
                val mainApiUrl = "https://api.github.com/repos/$owner/$repo/commits/main"

                val commit = service.client.get(mainApiUrl).body<GitHubCommitDTO>()
                ForcesLog.d("GitHub API: Latest commit on $owner/$repo/main is ${commit.sha.take(7)}")
                return Result.success(commit)
            } catch (fallbackError: Exception) {
                if (fallbackError is CancellationException) throw fallbackError
                // Fall through
            }
        }
        // The first request's error e is logged and returned; any error from the "main" retry is
        // discarded.
        ForcesLog.d("GitHub API: Failed to get latest commit SHA - ${e.message}")
        Result.failure(e)
    }
}
