package com.selvivia.forcescore.repository

import com.selvivia.forcesmodels.repository.Repository
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Downloads an external repository, reporting progress along the way.
 * On success, stores the commit SHA when a GitHub URL is set.
 */
internal suspend fun SharedRepositoryService.downloadRepository(
    repositoryInfo: RepositoryInfo,
    onProgress: (DownloadProgress) -> Unit
): Result<Repository> {
    return try {
        // Download the index with progress reporting
        onProgress(DownloadProgress(0.0f, DownloadStatus.DOWNLOADING))

        val indexBuffer = client.get(repositoryInfo.indexUrl).body<ByteArray>()

        // Extract and prepare files (delegated to platform)
        onProgress(DownloadProgress(0.1f, DownloadStatus.EXTRACTING))

        // Processing receives the sanitized copy, while the GitHub URL check below reads the
        // original info.
        val sanitizedInfo = repositoryInfo.withSanitizedVersion()
        val repository = fileOperations.processRepositoryDownload(indexBuffer, sanitizedInfo, onProgress, client)

        onProgress(DownloadProgress(1.0f, DownloadStatus.COMPLETE))

        // Store the commit SHA if a GitHub URL is available
        if (repositoryInfo.githubUrl.isNotBlank()) {
            // This runs after COMPLETE has been reported, so if it throws, the listener receives
            // ERROR after COMPLETE and the whole call fails.
            storeCommitSha(repository, repositoryInfo.githubUrl)
        }

        Result.success(repository)
    } catch (e: Exception) {
        // An error always resets progress to 0.
        onProgress(DownloadProgress(0.0f, DownloadStatus.ERROR))
        Result.failure(e)
    }
}
