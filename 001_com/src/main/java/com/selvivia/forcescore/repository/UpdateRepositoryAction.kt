package com.selvivia.forcescore.repository

import com.selvivia.forcesmodels.repository.Repository
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope

/**
 * Action for updating an existing repository.
 * Handles downloading fresh content and replacing the old repository.
 */
private class UpdateRepositoryAction(
    private val repository: Repository,
    private val repositoryInfo: RepositoryInfo,
    private val service: SharedRepositoryService,
    private val onProgress: (DownloadProgress) -> Unit
) {

    suspend operator fun invoke(scope: CoroutineScope): Result<Repository> {
        return try {
            onProgress(DownloadProgress(0f, DownloadStatus.DOWNLOADING))

            // Build the download URL; without one the update fails right away
            val downloadUrl = buildDownloadUrl()
                ?: return Result.failure(Exception("No download URL available for repository '${repositoryInfo.name}'"))

            // Download the repository index
            val indexData = downloadRepositoryIndex(downloadUrl)
            println("UpdateRepository: Downloaded ${indexData.size} bytes")

            // The old repository is deleted before the new data is processed, so any exception
            // after this point returns a failure with the old copy already gone.
            onProgress(DownloadProgress(0.1f, DownloadStatus.EXTRACTING))

            // Delete old repository
            service.fileOperations.deleteRepositoryForUpdate(repository)

            // Replace the URL with the actual download URL
            val updatedRepositoryInfo = repositoryInfo.copy(indexUrl = downloadUrl).withSanitizedVersion()

            // Process the downloaded data
            val updatedRepository = service.fileOperations.processRepositoryDownload(
                zipData = indexData,
                repositoryInfo = updatedRepositoryInfo,
                onProgress = onProgress,
                client = service.client
            )

            // COMPLETE is sent before the commit SHA is stored, so an error while storing it sends
            // ERROR after COMPLETE.
            onProgress(DownloadProgress(1f, DownloadStatus.COMPLETE))

            // Store the commit SHA after successful update
            val githubUrl = repositoryInfo.githubUrl.takeIf { it.isNotBlank() }
                ?: repository.githubUrl
            // Falls back to the existing repository's githubUrl. No SHA is stored when both are
            // blank.
            githubUrl?.takeIf { it.isNotBlank() }?.let { url ->
                service.storeCommitSha(updatedRepository, url)
            }

            Result.success(updatedRepository)
        } catch (e: Exception) {
            println("UpdateRepository: Failed with error: ${e.message}")
            e.printStackTrace()
            onProgress(DownloadProgress(0f, DownloadStatus.ERROR))
            Result.failure(e)
        }
    }

    /**
     * Builds the download URL for the repository content.
     * For GitHub repositories with a specific version (not "latest"), downloads the source code
     * from git tags using the `/archive/refs/tags/{version}.zip` endpoint.
     * Otherwise, falls back to branch-based URLs (main/master) or the index URL.
     * Returns null when no URL is available.
     */
    private suspend fun buildDownloadUrl(): String? {
        val githubUrl = repositoryInfo.githubUrl

        // Order matters: a version tag wins over branches, and indexUrl is used only when
        // githubUrl is blank.
        return when {
            // If it's a GitHub URL and we have a specific version tag, prefer downloading
            // the source from the git tag
            githubUrl.isNotBlank() &&
            repositoryInfo.version != "latest" &&
            repositoryInfo.version.isNotBlank() -> {
                // The unsanitized version goes into the tag, e.g. version "1.2" gives
                // "<githubUrl>/archive/refs/tags/1.2.zip". Sanitizing applies only to the stored
                // info.
                val tagDownloadUrl = "$githubUrl/archive/refs/tags/${repositoryInfo.version}.zip"
                println("UpdateRepository: Using GitHub tag archive URL: $tagDownloadUrl")
                tagDownloadUrl
            }
            // For GitHub repos without a specific version, use branch-based archive URLs
            githubUrl.isNotBlank() -> {
                val mainUrl = "$githubUrl/archive/refs/heads/main.zip"
                val masterUrl = "$githubUrl/archive/refs/heads/master.zip"

                // Try main first, fall back to master if the request fails
                val mainExists = try {
                    // A thrown exception or a non-success status selects master. The archive is
                    // fetched again later.
                    service.client.get(mainUrl).status.isSuccess()
                } catch (e: Exception) {
                    false
                }

                val url = if (mainExists) mainUrl else masterUrl
                println("UpdateRepository: Branch-based, using: $url")
                url
            }
            // For non-GitHub repos, use the indexUrl directly
            repositoryInfo.indexUrl.isNotBlank() -> {
                println("UpdateRepository: Using index URL: ${repositoryInfo.indexUrl}")
                repositoryInfo.indexUrl
            }
            else -> null
        }
    }

    private suspend fun downloadRepositoryIndex(url: String): ByteArray {
        val response = service.client.get(url)
        if (!response.status.isSuccess()) {
            throw Exception("Download failed with status ${response.status} for $url")
        }
        // The whole archive is read into memory as one byte array.
        return response.body()
    }
}
