package com.selvivia.forcescore.repository

import com.selvivia.forcesmodels.repository.Repository
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Downloads a repository from its index URL using Ktor, then delegates file
 * storage to platform-specific [PlatformFileOperations].
 */
internal suspend fun SharedRepositoryService.downloadRepository(
    onProgress: (DownloadProgress) -> Unit,
    repositoryInfo: RepositoryInfo
): Result<Repository> {
    return try {
        onProgress(DownloadProgress(progress = 0f, status = DownloadStatus.DOWNLOADING))

        // Download the index file as raw bytes
        val response = client.get(repositoryInfo.indexUrl)
        val indexData = response.body<ByteArray>()

        // 0.1 marks the index download as finished; processRepositoryDownload receives onProgress
        // and may report further progress.
        onProgress(DownloadProgress(progress = 0.1f, status = DownloadStatus.EXTRACTING))

        // Delegate to platform-specific file operations, passing the Ktor client along
        val repository = fileOperations.processRepositoryDownload(
            indexData,
            repositoryInfo.withSanitizedVersion(),
            onProgress,
            client
        )

        onProgress(DownloadProgress(progress = 1.0f, status = DownloadStatus.COMPLETE))

        // Store the GitHub commit SHA for this repository
        if (repositoryInfo.githubUrl.isNotBlank()) {
            storeCommitSha(repository, repositoryInfo.githubUrl, repositoryInfo.version)
        }

        // Listeners are notified only after a successful download; the failure path never calls
        // this.
        RepositoryChangeTracker.repositoriesChanged()
        Result.success(repository)
    } catch (e: Exception) {
        // Any exception, even one thrown after COMPLETE was reported, ends with an ERROR report at
        // progress 0 and a failed Result.
        onProgress(DownloadProgress(progress = 0f, status = DownloadStatus.ERROR))
        Result.failure(e)
    }
}
