package com.selvivia.forcescore.repository

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.viewmodels.GameSystemCatalog
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared implementation of RepositoryService that works across all platforms.
 * Uses BattleScribe API and GitHub downloads with cross-platform operations.
 */
class SharedRepositoryService(
    internal val fileOperations: PlatformFileOperations,
    internal val client: HttpClient = createHttpClient()
) : RepositoryService {

    /**
     * Parsing of the index response runs on the Default dispatcher, off the caller's thread.
     */
    override suspend fun fetchRepositories(): Result<RepositoryListInfo> = withContext(Dispatchers.Default) {
        try {
            val response: BattleScribeDataDTO = client.get("https://battlescribedata.appspot.com/repos").body()
            // Ids are taken from the index names, so two entries with the same name end up with
            // the same id.
            val repositories = response.repositories.map { dto ->
                RepositoryInfo(
                    id = dto.name,  // Use name as ID
                    name = dto.name,
                    description = dto.description,
                    lastUpdated = dto.lastUpdated,
                    version = dto.version,
                    indexUrl = dto.indexUrl,
                    archived = dto.archived,
                    githubUrl = dto.githubUrl
                )
            }
            Result.success(
                RepositoryListInfo(
                    name = response.name,
                    description = response.description,
                    discordUrl = response.discordUrl,
                    websiteUrl = response.websiteUrl,
                    repositories = repositories
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun downloadRepository(
        repositoryInfo: RepositoryInfo,
        onProgress: (DownloadProgress) -> Unit
    ): Result<Repository> = downloadRepository(onProgress, repositoryInfo)

    override suspend fun getLocalRepositories(): List<Repository> {
        val repositories = fileOperations.getLocalRepositories()

        // Check for recovery needs for repos tracking "latest"
        for (repo in repositories) {
            // Recovery applies only to repositories with a version named "latest" and a blank
            // githubUrl. It makes network calls on every listing until a meta file with the URL is
            // written.
            if (repo.versions.any { it.name == "latest" }) {
                // Repository is tracking a branch
                if (repo.githubUrl.isNullOrBlank()) {
                    // No stored githubUrl - this repo needs recovery
                    ForcesLog.d("⚠️  SharedRepositoryService: Repository '${repo.name}' (id: ${repo.id}) is tracking 'latest' but has no stored githubUrl — recovery required")

                    // Try to infer GitHub URL from the repository name
                    val inferredUrl = inferGitHubUrl(repo.name, repo.id)
                    if (!inferredUrl.isNullOrBlank()) {
                        ForcesLog.d("ℹ️  SharedRepositoryService: Inferred GitHub URL: $inferredUrl")

                        // Fetch current HEAD commit as recovery SHA
                        getLatestCommit(inferredUrl)
                            .onSuccess { commit ->
                                val headSha = commit.sha

                                ForcesLog.d("✓ SharedRepositoryService: Fetched HEAD SHA ${headSha.take(7)} — writing recovery meta file")

                                // Write recovery meta file for this repository
                                repo.publishedAt = commit.committedAtMs
                                fileOperations.writeRepositoryMeta(repo, headSha, inferredUrl)
                            }
                            .onFailure { error ->
                                ForcesLog.d("⚠️  SharedRepositoryService: Failed to fetch HEAD SHA: ${error.message} — recovery will retry on next update check")
                            }
                    } else {
                        // The repository is still returned unchanged; recovery is attempted again
                        // on the next listing.
                        ForcesLog.d("❌ SharedRepositoryService: Could not infer GitHub URL for ${repo.name} — manual intervention may be needed")
                    }
                }
            }
        }

        return repositories
    }

    /**
     * Attempts to infer the GitHub URL from the repository name.
     */
    private fun inferGitHubUrl(repoName: String, repoId: String): String? {
        return GameSystemRepositories.getGitHubUrl(repoName)
    }

    override suspend fun deleteRepository(repository: Repository): Result<Unit> = try {
        fileOperations.deleteRepository(repository)
        // Listeners are notified only after the delete returns; a thrown exception skips the
        // notification.
        RepositoryChangeTracker.repositoriesChanged()
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun getGameSystem(repository: Repository, version: RepositoryVersion): Result<Any> = try {
        val gameSystem = fileOperations.getGameSystem(repository, version)!!
        Result.success(gameSystem)
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun getCatalogueNames(repository: Repository, version: RepositoryVersion): Result<List<String>> = try {
        val names = fileOperations.getCatalogueNames(repository, version)
        Result.success(names)
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun checkForUpdate(repository: Repository): Result<UpdateCheckResult> = withContext(Dispatchers.Default) {
        try {
            // The first stored version is treated as current. "unknown" is used when the
            // repository has no versions.
            val currentVersion = repository.versions.firstOrNull()?.name ?: "unknown"
            val githubUrl = repository.githubUrl

            // If no GitHub URL or tracking a branch, always check for new commits
            val trackingBranch = GameSystemCatalog.isBranchTracking(currentVersion)
            if (githubUrl.isNullOrBlank() || trackingBranch) {
                ForcesLog.d("CheckForUpdate: Repository tracking branch '$currentVersion' — checking for new commits (githubUrl set: ${!githubUrl.isNullOrBlank()})")

                // If we have a GitHub URL, check for new commits
                if (!githubUrl.isNullOrBlank() && repository.commitSha.isNullOrBlank()) {
                    ForcesLog.d("CheckForUpdate: Tracking ${repository.name} ($githubUrl) with no commit SHA on branch '$currentVersion' — attempting retroactive tracking")

                    // Fetch current HEAD commit to track it retrospectively
                    getLatestCommit(githubUrl)
                        .onSuccess { commit ->
                            val headSha = commit.sha

                            // storeCommitSha fetches HEAD again itself. The commit fetched here
                            // only feeds this log line.
                            ForcesLog.d("CheckForUpdate: Retroactively tracked ${repository.name} at commit ${headSha.take(7)}")

                            // Store the current HEAD as the tracked commit
                            storeCommitSha(repository, githubUrl, currentVersion)
                        }
                        .onFailure { error ->
                            ForcesLog.d("CheckForUpdate: Failed to track ${repository.name}: ${error.message} — will retry on next check")
                        }
                }

                // repository.commitSha is read again after the retroactive step above. A SHA
                // stored there in this call is compared against a fresh HEAD fetch right away.
                val hasUpdate: Boolean
                val lastCommitDate: Long?

                if (!githubUrl.isNullOrBlank() && !repository.commitSha.isNullOrBlank()) {
                    // Fetch latest commit and compare
                    val latestCommitResult = getLatestCommit(githubUrl)

                    if (latestCommitResult.isSuccess) {
                        // The value cannot be null here because isSuccess was checked and the
                        // success type is non-null.
                        val latestCommit = latestCommitResult.getOrNull()!!
                        hasUpdate = ReleaseTracker.hasNewCommits(repository.commitSha, latestCommit.sha)
                        lastCommitDate = latestCommit.committedAtMs  // Store commit date for UI display

                        ForcesLog.d("CheckForUpdate: Commit check - current: ${repository.commitSha?.take(7)}, latest: ${latestCommit.sha.take(7)} — hasUpdate=$hasUpdate, lastCommit=$lastCommitDate")
                    } else {
                        ForcesLog.d("CheckForUpdate: Failed to fetch latest commit - ${latestCommitResult.exceptionOrNull()?.message}")
                        // A failed HEAD fetch is reported as "no update" rather than as a failure
                        // result, so the caller sees success either way.
                        hasUpdate = false
                        lastCommitDate = null
                    }
                } else {
                    // Without both a URL and a stored SHA, nothing can be compared. The result
                    // still marks a branch update but with hasUpdate false.
                    hasUpdate = false
                    lastCommitDate = null
                }

                // Returning here means the release lookup below runs only with a non-blank
                // githubUrl and a version that is not branch-tracking.
                return@withContext Result.success(
                    UpdateCheckResult(
                        repository = repository,
                        currentVersion = currentVersion,
                        availableVersion = "new commits available",
                        hasUpdate = hasUpdate,
                        tracksBranch = true,
                        availablePublishedAt = lastCommitDate
                    )
                )
            }

            // Fetch latest release from GitHub
            val latestReleaseResult = getLatestGitHubRelease(githubUrl)

            if (latestReleaseResult.isSuccess) {
                val latestRelease = latestReleaseResult.getOrNull()
                if (latestRelease != null) {
                    // Extract version from tag (e.g., "v1.2.3" -> "1.2.3")
                    val latestVersion = GitHubRelease.extractVersionFromTag(latestRelease)
                    val hasUpdate = ReleaseTracker.isNewVersionAvailable(currentVersion, latestVersion)

                    ForcesLog.d("CheckForUpdate: Version comparison - current: $currentVersion, latest: $latestVersion — hasUpdate=$hasUpdate, publishedAt=${latestRelease.publishedAt}")

                    // Branch-drift offer: a release can sit behind the branch even
                    // when the version comparison is fine — flag it so the user can
                    // opt to track the newer branch instead. Skipped for catalogs
                    // that track releases.
                    val branchOffer = branchOfferIfDrifted(repository, currentVersion, githubUrl, latestRelease)
                    // A drift offer takes precedence over the version comparison and always
                    // reports hasUpdate = true, even when the release itself is not newer.
                    if (branchOffer != null) return@withContext Result.success(branchOffer)

                    Result.success(
                        UpdateCheckResult(
                            repository = repository,
                            currentVersion = currentVersion,
                            availableVersion = latestRelease.tagName,  // the release's real tag, which the update downloads
                            hasUpdate = hasUpdate,
                            tracksBranch = false,
                            availablePublishedAt = RepositoryMetaFormatter.parseIsoToEpochMs(latestRelease.publishedAt)  // Store release date for UI display
                        )
                    )
                } else {
                    Result.failure(Exception("No release found on GitHub"))
                }
            } else {
                // A generic exception stands in if the failed result carries none.
                Result.failure(latestReleaseResult.exceptionOrNull() ?: Exception("Failed to fetch GitHub release"))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of the cancellation being
            // turned into a failure result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun updateRepository(
        repository: Repository,
        repositoryInfo: RepositoryInfo,
        onProgress: (DownloadProgress) -> Unit
    ): Result<Repository> = UpdateRepositoryDownload(this, repository, repositoryInfo, onProgress)()

    override suspend fun getLatestGitHubRelease(githubUrl: String): Result<GitHubRelease> = withContext(Dispatchers.Default) {
        try {
            // Parse owner and repo from github URL
            val (owner, repo) = githubUrl.toOwnerAndRepo()

            val releasesUrl = "https://api.github.com/repos/$owner/$repo/releases/latest"
            val releases: List<GitHubRelease> = listOf(client.get(releasesUrl) {
                // The Authorization header is sent only when a token is configured; otherwise
                // requests go to GitHub unauthenticated.
                if (!GITHUB_TOKEN.isNullOrBlank()) {
                    header("Authorization", "token $GITHUB_TOKEN")
                }
            }.body<GitHubReleaseDTO>().toGitHubRelease())

            val latestRelease = releases.firstOrNull()
            if (latestRelease != null) {
                Result.success(latestRelease)
            } else {
                Result.failure(Exception("No releases found for $githubUrl"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getGitHubReleases(githubUrl: String, perPage: Int, page: Int): Result<List<GitHubRelease>> = withContext(Dispatchers.Default) {
        try {
            val (owner, repo) = githubUrl.toOwnerAndRepo()
            val releasesUrl = "https://api.github.com/repos/$owner/$repo/releases?per_page=$perPage&page=$page"
            val releases: List<GitHubRelease> = client.get(releasesUrl) {
                if (!GITHUB_TOKEN.isNullOrBlank()) {
                    header("Authorization", "token $GITHUB_TOKEN")
                }
            }.body<List<GitHubReleaseDTO>>().map { it.toGitHubRelease() }
            Result.success(releases)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getLatestCommitSha(githubUrl: String, branch: String): Result<String> {
        return getLatestCommit(githubUrl, branch).map { it.sha }
    }

    /**
     * Fetches the latest commit (SHA + committed-at epoch millis) for a branch.
     */
    internal suspend fun getLatestCommit(githubUrl: String, branch: String = "master"): Result<GitHubCommitDTO> = withContext(Dispatchers.Default) {
        try {
            // Parse owner and repo from github URL
            val (owner, repo) = githubUrl.toOwnerAndRepo()

            // branch is inserted into the path as given, so it may be a branch name, tag or SHA.
            val commitsUrl = "https://api.github.com/repos/$owner/$repo/commits/$branch"
            val latestCommit: GitHubCommitDTO = client.get(commitsUrl) {
                if (!GITHUB_TOKEN.isNullOrBlank()) {
                    header("Authorization", "token $GITHUB_TOKEN")
                }
            }.body()

            Result.success(latestCommit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getRecentCommits(githubUrl: String, limit: Int): Result<List<GitHubCommit>> =
        fetchRecentCommits(githubUrl, limit)

    override suspend fun getCommitBefore(githubUrl: String, untilIso: String): Result<GitHubCommit?> =
        withContext(Dispatchers.Default) {
            runCatching {
                val (owner, repo) = githubUrl.toOwnerAndRepo()
                val dtos: List<GitHubCommitListEntryDTO> =
                    client.get("https://api.github.com/repos/$owner/$repo/commits?sha=master&until=$untilIso&per_page=1") {
                        if (!GITHUB_TOKEN.isNullOrBlank()) {
                            header("Authorization", "token $GITHUB_TOKEN")
                        }
                    }.body()
                // until keeps only commits before the given time, and per_page=1 keeps the newest
                // of them. The result is null when no commit precedes that time.
                dtos.firstOrNull()?.toGitHubCommit()
            }
        }

    // === Branch-drift offer ===
    // A GitHub release can sit behind the branch — commits landed after it are not in the
    // release. When a release passes the normal version check, check how far behind the
    // branch it sits; if the branch is preferred (and the catalog doesn't track releases),
    // surface the offer to track the newer branch instead.

    /**
     * Returns an [UpdateCheckResult] offering the branch when [release] has drifted behind
     * the branch, or null when the catalog tracks releases or the branch isn't preferred.
     */
    internal suspend fun branchOfferIfDrifted(
        repository: Repository,
        currentVersion: String,
        githubUrl: String,
        release: GitHubRelease
    ): UpdateCheckResult? {
        // Catalogs that track releases never get a branch offer, and no network request is made
        // for them.
        if (GameSystemCatalog.trackingForGithubUrl(githubUrl) == RepositoryTracking.RELEASES) {
            return null
        }
        val commitsAhead = ReleaseDrift.fetchCommitsAhead(client, githubUrl, release.tagName)
        val releaseMs = RepositoryMetaFormatter.parseIsoToEpochMs(release.publishedAt)
        // Only fall back to the HEAD commit date when the ahead count is unavailable
        val headMs = if (commitsAhead != null) null else getLatestCommit(githubUrl).getOrNull()?.committedAtMs
        if (!ReleaseDrift.prefersBranch(commitsAhead, releaseMs, headMs)) {
            return null
        }
        ForcesLog.d("CheckForUpdate: '${release.tagName}' has drifted behind the branch (ahead=${commitsAhead ?: "unknown"}) — offering the branch")
        // headMs is reused when it was fetched. Otherwise HEAD is requested now, so the offer
        // carries the HEAD commit date when GitHub answers.
        return UpdateCheckResult(
            repository = repository,
            currentVersion = currentVersion,
            availableVersion = "new commits available",
            hasUpdate = true,
            tracksBranch = true,
            availablePublishedAt = headMs ?: getLatestCommit(githubUrl).getOrNull()?.committedAtMs
        )
    }

    /**
     * Records the current HEAD commit SHA and publish time for [repository] tracking
     * [version].
     */
    internal suspend fun storeCommitSha(repository: Repository, githubUrl: String, version: String) {
        // Any failure to fetch HEAD returns early and leaves commitSha, publishedAt and the meta
        // file untouched.
        val headCommit = getLatestCommit(githubUrl).getOrNull() ?: return
        val headSha = headCommit.sha
        // commitSha is set on the caller's object before publishedAt is resolved, so the HEAD SHA
        // is kept even when the version lookup below fails.
        repository.commitSha = headSha
        // publishedAt carries the tracked ref's commit date — for a commit-tracked repo
        // that is the commit just stored; otherwise it is the commit [version] points at.
        val publishedMs = if (RepositoryVersionHistory.usesCommits(version)) {
            headCommit.committedAtMs
        } else {
            // The version name is used as the ref in the commits endpoint. If that lookup fails,
            // publishedAt is set to null and that null is still written to the meta store.
            getLatestCommit(githubUrl, version).getOrNull()?.committedAtMs
        }
        repository.publishedAt = publishedMs
        // Persist to the meta store
        fileOperations.writeRepositoryMeta(repository, headSha, githubUrl)
        ForcesLog.d("RepoService: Stored commit SHA ${headSha.take(7)} for ${repository.name}")
    }
}
