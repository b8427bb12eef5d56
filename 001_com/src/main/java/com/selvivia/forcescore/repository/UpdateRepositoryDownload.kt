/*
 * Updates an installed repository by choosing an archive URL from its info, downloading it,
 * replacing the installed copy and recording commit metadata. The URL is chosen in precedence
 * order: commit archive, tag archive, main or master branch, then the index URL. Progress goes
 * through onProgress at 0, 0.1 and 1, and the same callback is handed to
 * processRepositoryDownload. Thrown errors become a failed Result after an ERROR progress report.
 */
package com.selvivia.forcescore.repository

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.repository.Repository
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

/**
 * Handles updating an existing repository by downloading a fresh copy and replacing
 * the installed repository.
 */
internal class UpdateRepositoryDownload(
    private val service: SharedRepositoryService,
    private val repository: Repository,
    private val repositoryInfo: RepositoryInfo,
    private val onProgress: (DownloadProgress) -> Unit
) {
    suspend operator fun invoke(): Result<Repository> {
        return try {
            onProgress(DownloadProgress(0f, DownloadStatus.DOWNLOADING))
            val info = repositoryInfo
            val useGithub     = info.githubUrl.isNotBlank()
            val hasTag        = info.version.isNotBlank() && info.version != "latest"
            val hasCommitSha  = info.commitSha.isNotBlank()

            // Earlier branches win: with commitSha "abc" and version "v2" on a GitHub repository,
            // the URL is <githubUrl>/archive/abc.zip and the tag is ignored.
            val downloadUrl = when {
                hasCommitSha && useGithub -> "${info.githubUrl}/archive/${info.commitSha}.zip"
                    .also { ForcesLog.d("UpdateRepository: Using GitHub commit archive URL: $it") }
                useGithub && hasTag     -> "${info.githubUrl}/archive/refs/tags/${info.version}.zip"
                    .also { ForcesLog.d("UpdateRepository: Using GitHub tag archive URL: $it") }
                useGithub               -> {
                    val mainUrl   = "${info.githubUrl}/archive/refs/heads/main.zip"
                    val masterUrl = "${info.githubUrl}/archive/refs/heads/master.zip"
                    // A failed or non-2xx main probe falls back to master, which is never probed.
                    val useMain   = try { service.client.get(mainUrl).status.isSuccess() } catch (e: Exception) { false }
                    (if (useMain) mainUrl else masterUrl)
                        .also { ForcesLog.d("UpdateRepository: Branch-based, using: $it") }
                }
                // Reached only when githubUrl is blank, since every GitHub branch above yields a
                // URL; if the index URL is blank too, the early failure returns without an ERROR
                // progress report.
                info.indexUrl.isNotBlank() -> info.indexUrl
                    .also { ForcesLog.d("UpdateRepository: Using index URL: $it") }
                else -> return Result.failure(
                    Exception("No download URL available for repository '${info.name}'")
                )
            }

            // The download finishes before the installed copy is deleted, so a failed fetch (a
            // non-2xx answer included) leaves it in place.
            val response = service.client.get(downloadUrl)
            // The thrown exception is caught below, so the caller gets a failed Result whose
            // message carries the status.
            if (!response.status.isSuccess()) throw Exception("Download of $downloadUrl failed: ${response.status}")
            val indexData = response.body<ByteArray>()
            ForcesLog.d("UpdateRepository: Downloaded ${indexData.size} bytes")
            onProgress(DownloadProgress(0.1f, DownloadStatus.EXTRACTING))

            // Remove the installed copy before extracting the new one.
            service.fileOperations.deleteRepositoryForUpdate(repository)

            // The info passed on records the URL actually downloaded in place of the original
            // indexUrl.
            val infoWithUrl = info.copy(indexUrl = downloadUrl).withSanitizedVersion()
            val newRepository = service.fileOperations.processRepositoryDownload(
                indexData, infoWithUrl, onProgress, service.client
            )
            onProgress(DownloadProgress(1f, DownloadStatus.COMPLETE))

            // Store the commit SHA.
            val gitUrl = info.githubUrl.takeIf { it.isNotBlank() }
                ?: repository.githubUrl

            // gitUrl falls back to the installed repository's githubUrl, so commit data is still
            // stored when only the old copy had one; with neither, this step is skipped.
            if (!gitUrl.isNullOrBlank()) {
                if (hasCommitSha) {
                    newRepository.commitSha = info.commitSha
                    // A failed metadata lookup is not fatal: getOrNull leaves publishedAt null and
                    // the meta file is still written.
                    val metaResult = service.getLatestCommit(gitUrl, info.commitSha)
                    newRepository.publishedAt = metaResult.getOrNull()?.committedAtMs
                    service.fileOperations.writeRepositoryMeta(newRepository, info.commitSha, gitUrl)
                } else {
                    // Without a SHA, the version, which may be blank or "latest", is passed to
                    // storeCommitSha instead.
                    service.storeCommitSha(newRepository, gitUrl, info.version)
                }
            }

            // Reached only after every step succeeded; any exception above skips this
            // notification.
            RepositoryChangeTracker.repositoriesChanged()
            Result.success(newRepository)
        } catch (e: Exception) {
            ForcesLog.d("UpdateRepository: Failed with error: ${e.message}")
            e.printStackTrace()
            // Progress drops back to 0 with ERROR, even after earlier reports of 0.1 or more.
            onProgress(DownloadProgress(0f, DownloadStatus.ERROR))
            Result.failure(e)
        }
    }
}
