/*
 * Builds a GitHub branch-archive download target, always labelled "latest", from a repository URL.
 * A given branch name is used as is, with no network check. Otherwise HEAD requests probe the main
 * archive and then master, and the first 2xx reply wins. It returns null when neither probe
 * succeeds or the URL yields fewer than two path segments.
 */
package com.selvivia.forcescore.viewmodels

import io.ktor.client.request.head
import kotlin.coroutines.cancellation.CancellationException

/**
 * Resolves the download target by checking if a branch archive exists.
 * Checks main first, then master (fallback).
 * If a specific branch is given, returns it directly.
 */
internal suspend fun AddGameSystemViewModel.getMasterBranchTarget(
    gameSystem: GameSystemRepository,
    branchOverride: String?
): DownloadTarget? {
    val parts = gameSystem.githubUrl.removePrefix("https://github.com/").split("/")
    if (parts.size < 2) return null
    val owner = parts[0]
    val repo = parts[1]

    if (branchOverride != null) {
        val archiveUrl = "https://github.com/$owner/$repo/archive/refs/heads/${branchOverride}.zip"
        return DownloadTarget(archiveUrl, "latest")
    }

    val mainUrl = "https://github.com/$owner/$repo/archive/refs/heads/main.zip"
    val masterUrl = "https://github.com/$owner/$repo/archive/refs/heads/master.zip"

    try {
        val response = client.head(mainUrl)
        if (response.status.value in 200..299) {
            return DownloadTarget(mainUrl, "latest")
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being swallowed by the generic catch. Any
        // other failure falls through to the master probe.
        throw e
    } catch (_: Exception) { }

    // This probe runs only when main did not answer 2xx, and an exception here also yields null.
    try {
        val response = client.head(masterUrl)
        if (response.status.value in 200..299) {
            return DownloadTarget(masterUrl, "latest")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) { return null }

    return null
}
