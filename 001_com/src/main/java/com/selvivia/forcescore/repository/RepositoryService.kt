package com.selvivia.forcescore.repository

import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion
import io.ktor.http.decodeURLPart

interface RepositoryService {
    suspend fun fetchRepositories(): Result<RepositoryListInfo>
    suspend fun downloadRepository(
        repositoryInfo: RepositoryInfo,
        onProgress: (DownloadProgress) -> Unit
    ): Result<Repository>
    suspend fun getLocalRepositories(): List<Repository>
    suspend fun deleteRepository(repository: Repository): Result<Unit>
    suspend fun getGameSystem(repository: Repository, version: RepositoryVersion): Result<Any>
    suspend fun getCatalogueNames(repository: Repository, version: RepositoryVersion): Result<List<String>>
    suspend fun checkForUpdate(repository: Repository): Result<UpdateCheckResult>
    suspend fun updateRepository(
        repository: Repository,
        repositoryInfo: RepositoryInfo,
        onProgress: (DownloadProgress) -> Unit
    ): Result<Repository>
    suspend fun getLatestCommitSha(githubUrl: String, branch: String = "master"): Result<String>
    suspend fun getLatestGitHubRelease(githubUrl: String): Result<GitHubRelease>
    suspend fun getGitHubReleases(githubUrl: String, perPage: Int = 30, page: Int = 1): Result<List<GitHubRelease>>
    suspend fun getRecentCommits(githubUrl: String, limit: Int = 10): Result<List<GitHubCommit>>
    suspend fun getCommitBefore(githubUrl: String, untilIso: String): Result<GitHubCommit?>
}

/**
 * Folder name used on disk for a repository / mod.
 *
 * Spaces become `_`, and `/`, `\`, `:`, `*`, `?`, `"`, `<`, `>` and `|` are replaced with `-`
 * so the name can't produce nested directories or characters invalid in file names.
 * All other characters are kept as-is.
 */
fun sanitizeRepositoryDirName(name: String): String =
    name.replace(" ", "_")
        .replace("/", "-")
        .replace("\\", "-")
        .replace(":", "-")
        .replace("*", "-")
        .replace("?", "-")
        .replace("\"", "-")
        .replace("<", "-")
        .replace(">", "-")
        .replace("|", "-")

/**
 * Last path segment of [url], percent-decoded; the raw segment is returned if decoding fails
 * or the decoded name is not a single file name. Returns null when there is no usable segment.
 */
fun installDirNameOf(url: String): String? {
    val segment = url.trimEnd('/', '\\')
        .split(Regex("[/\\\\]"))
        .lastOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: return null
    // A malformed escape such as "%zz" throws here, so the raw segment is used instead.
    val decoded = runCatching { segment.decodeURLPart() }.getOrElse { segment }
    // The decoded name can contain "/" from "%2F" or be "..". In that case the raw segment is
    // used, which the split keeps free of separators.
    return decoded.takeIf { isSingleFileName(it) } ?: segment.takeIf { isSingleFileName(it) }
}

/**
 * NUL is rejected along with separators and the "." and ".." names.
 */
private fun isSingleFileName(name: String): Boolean =
    name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it == '\u0000' }
