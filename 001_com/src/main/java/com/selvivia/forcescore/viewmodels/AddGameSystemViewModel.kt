package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.PlatformFileOperations
import com.selvivia.forcescore.repository.RepositoryChangeTracker
import com.selvivia.forcescore.repository.RepositoryInfo
import com.selvivia.forcescore.repository.RepositoryMetaFormatter
import com.selvivia.forcescore.repository.RepositoryService
import com.selvivia.forcescore.repository.RepositoryTracking
import com.selvivia.forcescore.repository.RepositoryVersionHistory
import com.selvivia.forcescore.repository.RepositoryVersionOption
import com.selvivia.forcescore.repository.SharedRepositoryService
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.GameSystem
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

val GameSystemRepository.repositoryOptions: List<RepositoryFork>
    get() {
        val ownerName = githubUrl.removePrefix("https://github.com/").substringBefore('/')
            .ifBlank { "Source" }
        // The original repository is always listed first, ahead of its forks.
        return listOf(RepositoryFork(ownerName, githubUrl, "", "Original")) + forks
    }

/**
 * ViewModel for adding new game systems to the repository.
 * Handles downloading repositories from various sources based on their configuration.
 */
class AddGameSystemViewModel(
    private val fileOperations: PlatformFileOperations,
    private val settingsRepository: SettingsRepository? = null,
    internal val client: HttpClient = createHttpClient(),
    internal val repositoryService: RepositoryService = SharedRepositoryService(fileOperations, client)
) : ViewModel() {

    /** Creates the view model with a platform HTTP client and the default repository service. */
    constructor(
        fileOperations: PlatformFileOperations,
        settingsRepository: SettingsRepository? = null
    ) : this(fileOperations, settingsRepository, createHttpClient())

    private val _isDownloading = MutableStateFlow(viewModelScope, false)
    /** True while a download is in progress. */
    @NativeCoroutinesState
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()
    
    private val _downloadProgress = MutableStateFlow(viewModelScope, 0f)
    /** Download progress from 0.0 to 1.0. */
    @NativeCoroutinesState
    val downloadProgress: StateFlow<Float> = _downloadProgress.asStateFlow()
    
    private val _downloadingSystem = MutableStateFlow<String?>(viewModelScope, null)
    /** Identifier of the game system currently being downloaded, or null. */
    @NativeCoroutinesState
    val downloadingSystem: StateFlow<String?> = _downloadingSystem.asStateFlow()
    
    private val _errorMessage = MutableStateFlow<String?>(viewModelScope, null)
    /** Error message from the last failed download, or null. */
    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    private val _downloadComplete = MutableStateFlow(viewModelScope, false)
    /** Set to true when a download completes successfully; cleared by [resetDownloadComplete]. */
    @NativeCoroutinesState
    val downloadComplete: StateFlow<Boolean> = _downloadComplete.asStateFlow()
    
    internal val _versionHistory = MutableStateFlow<List<RepositoryVersionOption>?>(viewModelScope, null)
    /** Parsed version history for the currently viewed game system, or null if not yet fetched. */
    @NativeCoroutinesState
    val versionHistory: StateFlow<List<RepositoryVersionOption>?> = _versionHistory.asStateFlow()

    internal val _isLoadingVersionHistory = MutableStateFlow(viewModelScope, false)
    /** True while version history is being fetched from the remote source. */
    @NativeCoroutinesState
    val isLoadingVersionHistory: StateFlow<Boolean> = _isLoadingVersionHistory.asStateFlow()

    private val _versionHistorySystemId = MutableStateFlow<String?>(viewModelScope, null)
    /** ID of the game system whose version history is currently loaded, or null. */
    @NativeCoroutinesState
    val versionHistorySystemId: StateFlow<String?> = _versionHistorySystemId.asStateFlow()

    /** Returns the full game system catalog from [GameSystemCatalog]. */
    private fun getAllGameSystems(): List<GameSystemRepository> = GameSystemCatalog.all
    
    /**
     * Returns the list of game systems currently shown as available for download.
     */
    fun getAvailableGameSystems(): List<GameSystemRepository> {
        // findFork searches the full catalog, so forks of systems missing from this list still
        // resolve.
        return GameSystemCatalog.available
    }

    /**
     * Looks up a preset [RepositoryFork] for the given [gameSystem] and [githubUrl],
     * or null if no fork with that URL is registered for the system.
     *
     * Single-sourced from [GameSystemRepository.forks].
     */
    fun findFork(gameSystem: GameSystem, githubUrl: String): RepositoryFork? {
        // A system that is not in the full catalog has no forks.
        val repo = getAllGameSystems().find { it.gameSystem == gameSystem } ?: return null

        // The system's top-level URL is an implicit fork with no override branch.
        if (repo.githubUrl == githubUrl) return null

        // Returns null when no preset fork has this exact URL.
        return repo.forks.find { it.githubUrl == githubUrl }
    }

    /**
     * Download a specific fork (or the main repository) from a game system.
     * If [forkOverride] is provided, its URL and branch take precedence over
     * the defaults in [gameSystem]. Preset system forks use this to download
     * from the fork's own GitHub repository instead of the base system's.
     */
    fun downloadGameSystem(gameSystem: GameSystemRepository, option: DownloadOption, forkOverride: RepositoryFork? = null) {
        viewModelScope.coroutineScope.launch {
            // All state is reset before any network call. This stops a previous error or
            // completion flag from carrying over into this download.
            _isDownloading.value = true
            _downloadingSystem.value = gameSystem.id
            _downloadProgress.value = 0f
            _errorMessage.value = null
            _downloadComplete.value = false
            
            try {
                // Apply fork override to gameSystem so tag/URL resolution uses the fork's repo
                val effectiveSystem = if (forkOverride != null) {
                    // Only the URL changes. The id and display name stay the same, so an installed
                    // copy of the base system is found and replaced.
                    gameSystem.copy(githubUrl = forkOverride.githubUrl)
                } else {
                    gameSystem
                }
                val forkBranch = forkOverride?.branch
                // Order matters here. A fork branch beats commit tracking, and commit tracking
                // beats the caller's option. Any other option yields no target, which is reported
                // as an error below.
                val target: DownloadTarget? = when {
                    forkBranch != null ->
                        // Fork override: always download the named branch
                        getMasterBranchTarget(effectiveSystem, branchOverride = forkBranch)
                    effectiveSystem.tracking == RepositoryTracking.COMMITS ->
                        // Tracking systems have exactly one update path (HEAD commit) regardless
                        // of which download option the caller passes.
                        getMasterBranchTarget(effectiveSystem)
                    option == DownloadOption.LATEST_RELEASE ->
                        getLatestReleaseTarget(effectiveSystem)
                            ?: getMasterBranchTarget(effectiveSystem) // fall back if no release target
                    option == DownloadOption.MASTER_BRANCH ->
                        getMasterBranchTarget(effectiveSystem)
                    else -> null
                }

                // Returning from launch still runs the finally block, so the downloading flags are
                // cleared.
                if (target == null) {
                    _errorMessage.value = "Could not find repository data"
                    return@launch
                }

                downloadRepository(effectiveSystem, target.url, target.version)

            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = "Download failed: ${e.message}"
            } finally {
                // This runs on success, error, and early return alike. downloadComplete and
                // errorMessage are left as set for the UI to consume.
                _isDownloading.value = false
                _downloadingSystem.value = null
            }
        }
    }

    /**
     * Load the available version/commit history for a game system.
     * Results are stored in [versionHistory]. Errors are silently swallowed —
     * the UI shows only the "Latest Release / Master Branch" fallback options.
     *
     * Commit-tracking systems pass the sentinel `"latest"` to [RepositoryVersionHistory.limitFor]
     * so that they get the commit window.
     */
    fun loadVersionHistory(gameSystem: GameSystemRepository, installedVersion: String?, installedCommitSha: String?) {
        // These are set synchronously before the fetch starts. Observers therefore see loading
        // immediately, together with the id the pending result belongs to.
        _versionHistorySystemId.value = gameSystem.id
        _isLoadingVersionHistory.value = true
        // null means "not fetched yet". A failed fetch leaves an empty list instead.
        _versionHistory.value = null

        // Commits are listed if the installed version is commit-based or if the system always
        // tracks commits.
        val tracksCommits = RepositoryVersionHistory.usesCommits(installedVersion) ||
            gameSystem.tracking == RepositoryTracking.COMMITS

        // Commit path uses the "latest" sentinel so limitFor() returns the commit window
        val limit = RepositoryVersionHistory.limitFor(if (tracksCommits) "latest" else installedVersion)

        viewModelScope.coroutineScope.launch {
            loadVersionHistory(tracksCommits, gameSystem, limit, installedCommitSha, installedVersion)
        }
    }

    /**
     * Download a specific version/commit selected from the version history list.
     */
    fun downloadVersion(gameSystem: GameSystemRepository, option: RepositoryVersionOption) {
        // A tag takes precedence over a commit SHA. If the option has neither, nothing is
        // downloaded.
        when {
            option.tag != null -> downloadSpecificVersion(gameSystem, option.tag)
            option.commitSha != null -> downloadSpecificCommit(gameSystem, option.commitSha)
        }
    }

    /**
     * Download the repository archive for a specific commit SHA (tracks-commits systems).
     */
    fun downloadSpecificCommit(gameSystem: GameSystemRepository, sha: String) {
        viewModelScope.coroutineScope.launch {
            _isDownloading.value = true
            _downloadingSystem.value = gameSystem.id
            _downloadProgress.value = 0f
            _errorMessage.value = null
            _downloadComplete.value = false

            try {
                val indexUrl = "${gameSystem.githubUrl}/archive/$sha.zip"
                downloadRepository(gameSystem, indexUrl, "latest", pinnedCommitSha = sha)
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = "Download failed: ${e.message}"
            } finally {
                _isDownloading.value = false
                _downloadingSystem.value = null
            }
        }
    }

    /**
     * Download a specific version of a repository.
     */
    fun downloadSpecificVersion(gameSystem: GameSystemRepository, version: String) {
        viewModelScope.coroutineScope.launch {
            _isDownloading.value = true
            _downloadingSystem.value = gameSystem.id
            _downloadProgress.value = 0f
            _errorMessage.value = null
            _downloadComplete.value = false
            
            try {
                val indexUrl = "${gameSystem.githubUrl}/archive/refs/tags/$version.zip"
                downloadRepository(gameSystem, indexUrl, version)
                
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = "Download failed: ${e.message}"
            } finally {
                _isDownloading.value = false
                _downloadingSystem.value = null
            }
        }
    }
    
    /**
     * Get the download URL for the main branch of a game system,
     * or for [branchOverride] when one is given.
     */
    private suspend fun getMasterBranchTarget(
        gameSystem: GameSystemRepository,
        branchOverride: String? = null
    ): DownloadTarget? =
        withContext(Dispatchers.Default) {
        return@withContext try {
            val url = gameSystem.githubUrl

            // Parse GitHub URL to extract owner and repo
            val path = url.removePrefix("https://github.com/").removeSuffix("/")
            val parts = path.split("/")

            // With no owner/repo, the result is null, which downloadGameSystem reports as missing
            // repository data.
            if (parts.size < 2) return@withContext null

            val owner = parts[0]
            val repo = parts[1]

            // Without an override the zipball endpoint serves the default branch
            val indexUrl = if (branchOverride != null) {
                "https://api.github.com/repos/$owner/$repo/zipball/$branchOverride"
            } else {
                "https://api.github.com/repos/$owner/$repo/zipball"
            }

            // getLatestCommitDate swallows its own errors, so a missing date never stops the
            // download.
            val commitDate = getLatestCommitDate(owner, repo)
            ForcesLog.d("AddGameSystem: Branch download for $owner/$repo, last commit ${commitDate ?: "unknown"}")

            // "latest" makes downloadRepository record the master/main HEAD SHA in the meta file.
            DownloadTarget(url = indexUrl, version = "latest")
        } catch (e: Exception) {
            ForcesLog.d("❌ AddGameSystem: Error getting master branch target: ${e.message}")
            return@withContext null
        }
    }

    /**
     * Fetch the most recent commit date for a repository (checks master branch first, then main).
     * Returns the raw ISO date string, or null if unavailable.
     */
    internal suspend fun getLatestCommitDate(owner: String, repo: String): String? {
        // master is tried before main. The first branch that returns a non-blank committer date
        // wins, and all request or parse errors are ignored.
        for (branch in listOf("master", "main")) {
            try {
                val response = client.get("https://api.github.com/repos/$owner/$repo/commits/$branch")
                val result = response.body<GitHubCommitResponse>()
                if (result.commit.committer.date.isNotBlank()) {
                    return result.commit.committer.date
                }
            } catch (_: Exception) {
                // This branch doesn't exist, try the next one
            }
        }
        return null
    }

    /**
     * Fetch the HEAD commit (SHA + date) of a repository's default branch.
     * Tries master first, then main. Returns null if both fail.
     */
    private suspend fun fetchHeadCommit(owner: String, repo: String): GitHubCommitResponse? {
        // A blank SHA counts as a failure, just like an exception, so main is still tried.
        for (branch in listOf("master", "main")) {
            try {
                val response = client.get("https://api.github.com/repos/$owner/$repo/commits/$branch")
                val result = response.body<GitHubCommitResponse>()
                if (result.sha.isNotBlank()) {
                    ForcesLog.d("✓ AddGameSystem: Fetched HEAD SHA from branch '$branch': ${result.sha.take(7)}")
                    return result
                }
            } catch (e: Exception) {
                ForcesLog.d("⚠️  AddGameSystem: Failed to fetch HEAD SHA from '$branch' branch — ${e.message}")
            }
        }
        ForcesLog.d("❌ AddGameSystem: Could not fetch HEAD SHA from either master or main branch")
        return null
    }

    /**
     * Fetch the commit for a specific tag or commit ref.
     * Uses the GitHub commits API: /repos/{owner}/{repo}/commits/{ref}
     */
    private suspend fun fetchCommitForRef(owner: String, repo: String, ref: String): GitHubCommitResponse? {
        // ref can be either a tag name or a commit SHA. A blank SHA or any error gives null.
        return try {
            val response = client.get("https://api.github.com/repos/$owner/$repo/commits/$ref")
            val result = response.body<GitHubCommitResponse>()
            if (result.sha.isNotBlank()) {
                ForcesLog.d("✓ AddGameSystem: Fetched commit SHA for tag '$ref': ${result.sha.take(7)}")
                result
            } else null
        } catch (e: Exception) {
            ForcesLog.d("⚠️  AddGameSystem: Failed to fetch commit SHA for tag '$ref' — ${e.message}")
            null
        }
    }
    
    /**
     * Core method to download and process a repository.
     */
    private suspend fun downloadRepository(
        gameSystem: GameSystemRepository,
        indexUrl: String,
        version: String = "latest", // "latest" or a tag name
        pinnedCommitSha: String? = null // When set (e.g. from version history), use this SHA directly instead of HEAD
    ) {
        val repositoryInfo = RepositoryInfo(
            id = gameSystem.id,
            name = gameSystem.displayName,
            description = gameSystem.description,
            lastUpdated = "",
            version = version,
            indexUrl = indexUrl,
            archived = false,
            githubUrl = gameSystem.githubUrl
        )

        // Download the repository
        val response = client.get(indexUrl)
        // Non-2xx responses and empty bodies throw. The launching coroutine catches them and turns
        // them into errorMessage.
        if (response.status.value !in 200..299) {
            throw Exception("Failed to download repository: HTTP ${response.status.value}")
        }

        val indexData: ByteArray = response.body()
        if (indexData.isEmpty()) {
            throw Exception("Downloaded file is empty")
        }

        // Delete any existing repository with the same id or name before installing.
        try {
            val localRepos = fileOperations.getLocalRepositories()
            // Matches an installed repository by id, by exact name, or by name with everything
            // except a-z and 0-9 removed after lowercasing. For example, "Old World 2E" and
            // "old-world-2e" both reduce to "oldworld2e" and count as the same repository. Only
            // the first match is deleted. Errors in this lookup or delete are logged and the
            // install still goes ahead.
            val existing = localRepos.find { existingRepo ->
                existingRepo.id == repositoryInfo.id
                        || existingRepo.name == repositoryInfo.name
                        || (Regex("[^a-z0-9]").replace(existingRepo.name.lowercase(), "")
                    .let { it.isNotEmpty() && it == Regex("[^a-z0-9]").replace(repositoryInfo.name.lowercase(), "") })
            }

            if (existing != null) {
                ForcesLog.d("AddGameSystemViewModel: Repository already exists (${existing.name}), deleting before install")
                fileOperations.deleteRepositoryForUpdate(existing)
            }
        } catch (e: Exception) {
            ForcesLog.d("AddGameSystemViewModel: Error checking for existing repository: ${e.message}")
        }

        // 0.1 marks that the archive has been received. processRepositoryDownload's callback
        // reports progress from here on.
        _downloadProgress.value = 0.1f

        // Process the downloaded repository using shared tree format.
        val repository = fileOperations.processRepositoryDownload(
            indexData = indexData,
            repositoryInfo = repositoryInfo.withSanitizedVersion(),
            onProgress = { progress ->
                _downloadProgress.value = progress.progress
            },
            httpClient = client
        )

        // Notify UI of repository data change
        RepositoryChangeTracker.repositoriesChanged()

        // Fetch the commit SHA for this version and persist meta so update-check works.
        // For "latest": use pinned SHA if provided (e.g. user picked from version history), else HEAD.
        // For specific version: fetch commits/<tag> to get that tag's SHA.
        try {
            val parts = gameSystem.githubUrl.removePrefix("https://github.com/").split("/")
            val commitSha: String
            val fetchedCommit: GitHubCommitResponse?
            if (parts.size >= 2) {
                // The SHA is resolved in one of three ways. For "latest", the pinned SHA is used
                // if there is one, otherwise the master/main HEAD. For a tag, the tag's commit is
                // used. If a lookup fails, an empty SHA is written so the meta file still exists.
                if (version == "latest") {
                    if (pinnedCommitSha != null) {
                        // User picked a specific commit from version history — fetch its date for .forces-meta
                        fetchedCommit = fetchCommitForRef(parts[0], parts[1], pinnedCommitSha)
                        commitSha = pinnedCommitSha
                    } else {
                        fetchedCommit = fetchHeadCommit(parts[0], parts[1])
                        commitSha = fetchedCommit?.sha
                            ?: run {
                                ForcesLog.d("⚠️  AddGameSystem: Failed to fetch HEAD SHA from GitHub API for ${gameSystem.githubUrl} — update checks will bootstrap SHA on next attempt")
                                ""
                            }
                    }
                } else {
                    fetchedCommit = fetchCommitForRef(parts[0], parts[1], version)
                    commitSha = fetchedCommit?.sha
                        ?: run {
                            ForcesLog.d("⚠️  AddGameSystem: Failed to fetch commit SHA for tag '$version' — update checks may be inaccurate")
                            ""
                        }
                }
            } else {
                fetchedCommit = null
                commitSha = ""
            }
            // Persist the commit date (ms since epoch).
            repository.publishedAt = RepositoryMetaFormatter.parseIsoToEpochMs(
                fetchedCommit?.commit?.committer?.date
            )
            // Only the log is shortened to 7 characters; the full SHA is what gets written. An
            // empty SHA is logged as "(none)".
            val shortSha = commitSha.take(7).ifEmpty { "(none)" }
            ForcesLog.d("AddGameSystem: Writing .forces-meta — version=$version sha=$shortSha githubUrl=${gameSystem.githubUrl}")
            fileOperations.writeRepositoryMeta(repository, commitSha, gameSystem.githubUrl)
        } catch (e: Exception) {
            ForcesLog.d("❌ AddGameSystem: Failed to write .forces-meta: ${e.message}")
        }

        // Optimize the freshly-installed repository (writes .json siblings).
        try {
            // Optimization runs after the meta file is written. A failure leaves the downloaded
            // data in place.
            val converted = fileOperations.optimizeRepository(repository)
            ForcesLog.d("AddGameSystem: Optimized repository — wrote $converted .json sibling(s)")
        } catch (e: Exception) {
            ForcesLog.d("⚠️  AddGameSystem: Repository optimization failed: ${e.message}")
            // Non-fatal.
        }

        // Completion is still signalled when writing the meta file or optimizing fails, because
        // both are non-fatal.
        _downloadProgress.value = 1.0f
        _downloadComplete.value = true

        // Invalidate version history so it re-fetches for the newly installed version
        _versionHistory.value = null
        _versionHistorySystemId.value = null
    }

    /** Clear the current error message. */
    fun clearError() {
        _errorMessage.value = null
    }
    
    /** Reset the downloadComplete flag after the UI has consumed it. */
    fun resetDownloadComplete() {
        _downloadComplete.value = false
    }
}
