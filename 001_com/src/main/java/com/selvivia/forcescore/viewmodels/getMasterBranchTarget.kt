package com.selvivia.forcescore.viewmodels

import io.ktor.client.request.head
import kotlin.coroutines.cancellation.CancellationException

/**
 * Attempts to construct a GitHub archive download URL for the latest code.
 * 
 * Strategy:
 * 1. If a specific branch is provided (via [branchOverride]), use it: https://github.com/owner/repo/archive/refs/heads/{branch}.zip
 * 2. Otherwise, try common default branches ('main' then 'master').
 *    It performs a HEAD request to check that the archive exists.
 */
private suspend fun AddGameSystemViewModel.getMasterBranchTarget(gameSystem: GameSystemRepository, branchOverride: String?): DownloadTarget? {
    val pathSegments = gameSystem.githubUrl.removePrefix("https://github.com/").split("/")
    if (pathSegments.size < 2) return null
    val owner = pathSegments[0]
    val repo = pathSegments[1]

    if (branchOverride != null) {
        // The override is not checked with a HEAD request, so a missing branch only shows up when
        // the download runs.
        return DownloadTarget(downloadUrl = "https://github.com/$owner/$repo/archive/refs/heads/$branchOverride.zip", version = "latest")
    }

    val mainUrl = "https://github.com/$owner/$repo/archive/refs/heads/main.zip"
    val masterUrl = "https://github.com/$owner/$repo/archive/refs/heads/master.zip"

    @Suppress("TooGenericExceptionCaught") // A failed check on 'main' still falls through to 'master'.
    try {
        // Only a 2xx status counts; any other status also falls through to 'master'.
        if (client.head(mainUrl).status.value in 200..299) {
            return DownloadTarget(downloadUrl = mainUrl, version = "latest")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Ignore failure, try next candidate
    }

    @Suppress("TooGenericExceptionCaught")
    try {
        if (client.head(masterUrl).status.value in 200..299) {
            return DownloadTarget(downloadUrl = masterUrl, version = "latest")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Ignore call failure
    }
    
    // Neither branch archive answered with 2xx.
    return null
}
