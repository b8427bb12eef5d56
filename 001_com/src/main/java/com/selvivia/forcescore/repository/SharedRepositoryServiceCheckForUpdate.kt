package com.selvivia.forcescore.repository

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.utils.VersionComparator
import com.selvivia.forcescore.viewmodels.GameSystemCatalog
import com.selvivia.forcesmodels.repository.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks for updates for a specific repository. For `latest` repos with a stored
 * [Repository.commitSha] the remote HEAD SHA is compared against it; if that fetch
 * fails the check falls through to the release checks. If no SHA has been stored
 * yet, the current HEAD is stored as the baseline and no update is reported.
 *
 * @param repository The repository to check for updates.
 * @return A [Result] with an [UpdateCheckResult].
 */
suspend fun SharedRepositoryService.checkForUpdate(repository: Repository): Result<UpdateCheckResult> = withContext(Dispatchers.IO) {
    try {
        ForcesLog.d("CheckForUpdate: Looking for repository '${repository.name}' (id: ${repository.id})")

        // Only the first entry in versions is treated as the installed version. An empty list ends
        // the check with a failure before any network call.
        val currentVersion = repository.versions.firstOrNull()?.name
            ?: return@withContext Result.failure(Exception("No version found for repository"))

        ForcesLog.d("CheckForUpdate: Current version: $currentVersion")

        // A failed HEAD fetch here does not reach the bootstrap block below, because the stored
        // SHA is non-blank. It goes on to the catalog check and the release checks.
        if (currentVersion == "latest" && !repository.commitSha.isNullOrBlank() && !repository.githubUrl.isNullOrBlank()) {
            ForcesLog.d("CheckForUpdate: Branch-based repo with stored SHA ${repository.commitSha!!.take(7)}, comparing against remote HEAD")
            val commitResult = getLatestCommit(repository.githubUrl!!)
            if (commitResult.isSuccess) {
                val head = commitResult.getOrThrow()
                // Any difference from the stored SHA counts as an update. No ordering of commits
                // is checked.
                val hasUpdate = head.sha != repository.commitSha
                ForcesLog.d("CheckForUpdate: SHA check - stored=${repository.commitSha!!.take(7)}, remote=${head.sha.take(7)}, hasUpdate=$hasUpdate")
                return@withContext Result.success(
                    UpdateCheckResult(
                        repository = repository,
                        currentVersion = currentVersion,
                        availableVersion = if (hasUpdate) "new commits available" else currentVersion,
                        hasUpdate = hasUpdate,
                        tracksBranch = hasUpdate,
                        availablePublishedAt = if (hasUpdate) head.committedAtMs else null
                    )
                )
            }
            ForcesLog.d("CheckForUpdate: SHA fetch failed (${commitResult.exceptionOrNull()?.message}), falling through to release check")
        }

        // Branch-defined repo with no stored SHA yet: bootstrap the baseline from
        // the current remote HEAD and report no update.
        if (currentVersion == "latest" && repository.commitSha.isNullOrBlank() && !repository.githubUrl.isNullOrBlank()) {
            ForcesLog.d("CheckForUpdate: Branch-based repo with no stored SHA, bootstrapping baseline")
            val commitResult = getLatestCommit(repository.githubUrl!!)
            if (commitResult.isSuccess) {
                val head = commitResult.getOrThrow()
                // This mutates the passed-in repository, so the caller sees the new publishedAt
                // even though the result reports no update.
                repository.publishedAt = head.committedAtMs
                fileOperations.writeRepositoryMeta(repository, head.sha, repository.githubUrl!!)
                ForcesLog.d("CheckForUpdate: Baseline SHA stored: ${head.sha.take(7)}")
            }
            // This returns whether or not the HEAD fetch succeeded. If it failed, no baseline is
            // written and the next check tries the bootstrap again. Such repos never reach the
            // release checks.
            return@withContext Result.success(
                UpdateCheckResult(
                    repository = repository,
                    currentVersion = currentVersion,
                    availableVersion = currentVersion,
                    hasUpdate = false
                )
            )
        }

        // A repo the catalog declares as commit-tracking but which was installed
        // on a versioned tag: always offer the update.
        if (GameSystemCatalog.trackingForGithubUrl(repository.githubUrl) == RepositoryTracking.COMMITS && currentVersion != "latest") {
            ForcesLog.d("CheckForUpdate: '${repository.name}' is declared commit-tracking but installed as '$currentVersion' \u2014 offering the branch")
            // This runs before any release lookup, so a tag-installed repo in a commit-tracking
            // catalog entry never gets a tag comparison.
            return@withContext Result.success(
                UpdateCheckResult(
                    repository = repository,
                    currentVersion = currentVersion,
                    availableVersion = "new commits available",
                    hasUpdate = true,
                    tracksBranch = true
                )
            )
        }

        // Fast path: Use stored GitHub URL if available
        if (!repository.githubUrl.isNullOrBlank()) {
            ForcesLog.d("CheckForUpdate: Using stored GitHub URL: ${repository.githubUrl}")
            val githubResult = getLatestGitHubRelease(repository.githubUrl!!)

            if (githubResult.isSuccess) {
                val release = githubResult.getOrThrow()
                val latestVersion = release.tagName
                ForcesLog.d("CheckForUpdate: GitHub latest release: $latestVersion")

                // A non-null drift offer takes precedence over the tag comparison below.
                branchOfferIfDrifted(repository, currentVersion, repository.githubUrl!!, release)?.let {
                    return@withContext Result.success(it)
                }

                val hasUpdate = VersionComparator.isNewer(currentVersion, latestVersion)
                val result = UpdateCheckResult(
                    repository = repository,
                    currentVersion = currentVersion,
                    availableVersion = latestVersion,
                    hasUpdate = hasUpdate,
                    availablePublishedAt = RepositoryMetaFormatter.parseIsoToEpochMs(release.publishedAt)
                )

                ForcesLog.d("CheckForUpdate: Stored GitHub check - Current: $currentVersion, Available: $latestVersion, Has Update: $hasUpdate")
                return@withContext Result.success(result)
            } else {
                ForcesLog.d("CheckForUpdate: Stored GitHub API failed: ${githubResult.exceptionOrNull()?.message}")
                ForcesLog.d("CheckForUpdate: Will try BattleScribe API fallback")
                // Continue to BattleScribe API fallback below
            }
        }

        // Fallback: Fetch current BattleScribe repository data (for repos without stored GitHub URL or if stored URL fails)
        ForcesLog.d("CheckForUpdate: Fetching BattleScribe API data for fallback")
        // This is reached when there is no stored GitHub URL, or when the stored URL's release
        // lookup failed.
        val reposResult = fetchRepositories()
        if (reposResult.isFailure) {
            ForcesLog.d("CheckForUpdate: Failed to fetch BattleScribe API data")
            // The fetch error is returned unchanged, so the caller sees why the API call failed
            // rather than a "not found".
            return@withContext Result.failure(reposResult.exceptionOrNull()!!)
        }

        val repositoryList = reposResult.getOrThrow()

        // Find this repository in the current API data by name, then by ID, then by fuzzy name match
        val availableRepo = repositoryList.repositories.find { it.name == repository.name }
            ?: repositoryList.repositories.find { it.id == repository.id }
            ?: repositoryList.repositories.find {
                // Fuzzy match on name
                val repoNameNormalized = repository.name.lowercase().replace(Regex("[^a-z0-9]"), "")
                // Both names drop everything except ASCII letters and digits, so "Warhammer
                // 40,000" becomes "warhammer40000". The first list entry that passes wins. If
                // either normalized name is empty, the entry does not match.
                val apiNameNormalized = it.name.lowercase().replace(Regex("[^a-z0-9]"), "")
                repoNameNormalized.isNotEmpty() && apiNameNormalized.isNotEmpty() && (
                    repoNameNormalized == apiNameNormalized ||
                    repoNameNormalized.contains(apiNameNormalized) ||
                    apiNameNormalized.contains(repoNameNormalized))
            }
            ?: run {
                ForcesLog.d("CheckForUpdate: No match found for '${repository.name}'")
                // This return leaves the whole withContext block, not just the run lambda.
                return@withContext Result.failure(Exception("Repository not found in available repositories"))
            }

        ForcesLog.d("CheckForUpdate: Matched with '${availableRepo.name}'")

        // Check the GitHub release if this repository has a GitHub URL
        if (!availableRepo.githubUrl.isNullOrBlank()) {
            ForcesLog.d("CheckForUpdate: Trying GitHub Releases API from BattleScribe metadata for ${availableRepo.githubUrl}")
            // This uses the URL from the API data, which may differ from the stored one. It is not
            // written back to the repository.
            val githubResult = getLatestGitHubRelease(availableRepo.githubUrl)

            if (githubResult.isSuccess) {
                val release = githubResult.getOrThrow()
                val latestVersion = release.tagName
                ForcesLog.d("CheckForUpdate: GitHub latest release: $latestVersion")

                // The repository's own metadata is passed alongside the API-supplied URL.
                branchOfferIfDrifted(repository, currentVersion, availableRepo.githubUrl, release)?.let {
                    return@withContext Result.success(it)
                }

                val hasUpdate = VersionComparator.isNewer(currentVersion, latestVersion)
                val result = UpdateCheckResult(
                    repository = repository,
                    currentVersion = currentVersion,
                    availableVersion = latestVersion,
                    hasUpdate = hasUpdate,
                    availablePublishedAt = RepositoryMetaFormatter.parseIsoToEpochMs(release.publishedAt)
                )

                ForcesLog.d("CheckForUpdate: GitHub check - Current: $currentVersion, Available: $latestVersion, Has Update: $hasUpdate")
                return@withContext Result.success(result)
            } else {
                ForcesLog.d("CheckForUpdate: GitHub API failed: ${githubResult.exceptionOrNull()?.message}")
                ForcesLog.d("CheckForUpdate: Falling back to BattleScribe API version")
            }
        } else {
            ForcesLog.d("CheckForUpdate: No GitHub URL available, using BattleScribe API")
        }

        // Fallback to BattleScribe API version comparison
        val latestVersion = availableRepo.version
        ForcesLog.d("CheckForUpdate: BattleScribe API version: $latestVersion")

        // The API version carries no publish time, so publishedAt stays at its default here.
        val hasUpdate = VersionComparator.isNewer(currentVersion, latestVersion)
        val result = UpdateCheckResult(
            repository = repository,
            currentVersion = currentVersion,
            availableVersion = latestVersion,
            hasUpdate = hasUpdate
        )

        ForcesLog.d("CheckForUpdate: BattleScribe check - Current: $currentVersion, Available: $latestVersion, Has Update: $hasUpdate")
        Result.success(result)
    } catch (e: Exception) {
        // Any exception from the steps above, including parse or I/O errors, becomes a failed
        // Result instead of propagating.
        ForcesLog.d("CheckForUpdate: Exception: ${e.message}")
        e.printStackTrace()
        Result.failure(e)
    }
}
