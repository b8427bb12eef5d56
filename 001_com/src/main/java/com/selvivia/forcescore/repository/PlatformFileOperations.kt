package com.selvivia.forcescore.repository

import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion
import io.ktor.client.HttpClient

/**
 * Handles ZIP download → extract → save to app-private storage. Implemented in each
 * platform source set.
 *
 * The index file is passed as a [ByteArray].
 */
interface PlatformFileOperations {

    /** Throws on error. */
    suspend fun processRepositoryDownload(
        indexData: ByteArray,
        repositoryInfo: RepositoryInfo,
        onProgress: (DownloadProgress) -> Unit,
        httpClient: HttpClient
    ): Repository

    suspend fun getLocalRepositories(): List<Repository>

    /**
     * Removes a repository for good. `deleteRepositoryForUpdate` covers clearing contents before
     * an update re-processes it.
     */
    suspend fun deleteRepository(repository: Repository)

    /**
     * Typed `Any?` so this interface needs no parser type. Callers have to cast the result to the
     * platform's game-system type.
     */
    suspend fun getGameSystem(repository: Repository, version: RepositoryVersion): Any?

    suspend fun getCatalogueNames(repository: Repository, version: RepositoryVersion): List<String>

    /**
     * Deletes a repository's contents ahead of re-processing it for an update.
     */
    suspend fun deleteRepositoryForUpdate(repository: Repository)

    /**
     * Writes (or overwrites) `.forces-meta` inside the platform repository folder for
     * [repository]. Keys include `commitSha=<sha>`, `githubUrl=<url>`, `lastUpdated=<epochMs>`.
     */
    suspend fun writeRepositoryMeta(repository: Repository, commitSha: String, githubUrl: String)

    /**
     * Build optimized sidecar copies (`<name>.json`) of a repository's XML catalogues and
     * game systems. The XML stays on disk untouched.
     *
     * Returns the number of files optimized, or null if the platform doesn't support it or ran
     * into a problem.
     */
    suspend fun optimizeRepository(repository: Repository): Int?
}
