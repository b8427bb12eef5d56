/*
 * Drives the repository management screen: every public action launches a coroutine in
 * viewModelScope, calls RepositoryService or PlatformFileOperations, and publishes the outcome
 * through read-only StateFlows. Downloads and updates share one status and progress pair, and
 * applyProgress keeps late callbacks from overwriting a finished status. Update checks fill a map
 * keyed by repository id, which updateRepository later reads to choose a version. Several steps
 * rely on earlier calls: duplicate detection and update checks read the local list, so
 * loadLocalRepositories should have completed first, and filterRepositories does nothing until
 * fetchAvailableRepositories has stored a list.
 */
package com.selvivia.forcescore.viewmodels

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.DownloadProgress
import com.selvivia.forcescore.repository.DownloadStatus
import com.selvivia.forcescore.repository.PlatformFileOperations
import com.selvivia.forcescore.repository.RepositoryInfo
import com.selvivia.forcescore.repository.RepositoryListInfo
import com.selvivia.forcescore.repository.RepositoryService
import com.selvivia.forcescore.repository.SharedRepositoryService
import com.selvivia.forcescore.repository.UpdateCheckResult
import com.selvivia.forcescore.repository.installDirNameOf
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcesmodels.repository.Repository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the UI state for repository management (loading, error, download
 * progress, filtered list) and delegates network and database work to [RepositoryService].
 */
class RepositoryManagerViewModel(
    private val fileOperations: PlatformFileOperations,
    private val settingsRepository: SettingsRepository?,
    private val repositoryService: RepositoryService
) : ViewModel() {

    /**
     * Secondary constructor that builds the default SharedRepositoryService from the same
     * fileOperations instance, so file access and the service work on one platform implementation;
     * settingsRepository may be omitted and defaults to null.
     */
    constructor(
        fileOperations: PlatformFileOperations,
        settingsRepository: SettingsRepository? = null
    ) : this(fileOperations, settingsRepository, SharedRepositoryService(fileOperations))

    // ── State ─────────────────────────────────────────────────────────────────

    private val _localRepositories = MutableStateFlow<List<Repository>>(emptyList())
    /**
     * Starts empty and changes only when loadLocalRepositories succeeds; downloadRepository
     * searches it for duplicates and checkForUpdates iterates it.
     */
    @NativeCoroutinesState
    val localRepositories: StateFlow<List<Repository>> = _localRepositories.asStateFlow()

    /**
     * Null means the remote list has not been fetched yet; updateRepository treats null as a
     * signal to fetch before matching.
     */
    private val _availableRepositories = MutableStateFlow<RepositoryListInfo?>(null)
    @NativeCoroutinesState
    val availableRepositories: StateFlow<RepositoryListInfo?> = _availableRepositories.asStateFlow()

    /**
     * Set only by fetchAvailableRepositories and filterRepositories; it is not recomputed when
     * availableRepositories changes in any other way.
     */
    private val _filteredRepositories = MutableStateFlow<List<RepositoryInfo>>(emptyList())
    @NativeCoroutinesState
    val filteredRepositories: StateFlow<List<RepositoryInfo>> = _filteredRepositories.asStateFlow()

    /**
     * Assigned 0f when an operation starts and 1f on success; values in between come straight from
     * DownloadProgress.progress.
     */
    private val _downloadProgress = MutableStateFlow(0f)
    @NativeCoroutinesState
    val downloadProgress: StateFlow<Float> = _downloadProgress.asStateFlow()

    /**
     * Shared by downloadRepository and updateRepository; once it holds COMPLETE or ERROR,
     * applyProgress ignores further callbacks until an operation or resetDownloadState assigns a
     * new status.
     */
    private val _downloadStatus = MutableStateFlow(DownloadStatus.IDLE)
    @NativeCoroutinesState
    val downloadStatus: StateFlow<DownloadStatus> = _downloadStatus.asStateFlow()

    /**
     * One flag is shared by load, fetch and delete, so it reflects whichever of them last wrote
     * it.
     */
    private val _isLoading = MutableStateFlow(false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * A single slot where the last writer wins; each operation clears it when it starts, so an
     * older message disappears as soon as another action begins.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Repository update checking
    private val _updateCheckStatus = MutableStateFlow(DownloadStatus.IDLE)
    /**
     * Kept apart from downloadStatus so that an update check does not disturb the download
     * progress UI.
     */
    @NativeCoroutinesState
    val updateCheckStatus: StateFlow<DownloadStatus> = _updateCheckStatus.asStateFlow()

    /**
     * Keyed by Repository.id; rememberUpdateCheck adds only entries whose hasUpdate is true, and
     * updateRepository reads the entry to pick a target version.
     */
    private val _repositoryUpdates = MutableStateFlow<Map<String, UpdateCheckResult>>(emptyMap())
    @NativeCoroutinesState
    val repositoryUpdates: StateFlow<Map<String, UpdateCheckResult>> = _repositoryUpdates.asStateFlow()

    // ── Public API ────────────────────────────────────────────────────────────

    fun initialize() {
        // Only the local list is loaded here; the remote list is fetched on demand.
        loadLocalRepositories()
    }

    /**
     * Returns right away; the list is replaced when the coroutine finishes. If loading fails, the
     * previous list stays and only errorMessage changes.
     */
    fun loadLocalRepositories() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                _localRepositories.value = repositoryService.getLocalRepositories()
            } catch (e: Exception) {
                _errorMessage.value = "Failed to load local repositories: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * With composeOnlyMode, an entry is kept only when its name maps to a game system that
     * supports composing or research; a name with no mapping gives null and is dropped.
     */
    fun fetchAvailableRepositories(composeOnlyMode: Boolean = false) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            // Failure is reported through the returned Result, which is why isLoading is reset
            // after both branches rather than in a finally block.
            repositoryService.fetchRepositories()
                .onSuccess { list ->
                    _availableRepositories.value = list
                    // The unfiltered list is stored first so filterRepositories can later filter
                    // it again without another network call.
                    _filteredRepositories.value = if (composeOnlyMode) {
                        list.repositories.filter { repo ->
                            val gs = GameSystemUtils.gameSystemFromAssociatedRepo(repo.name)
                            gs?.isComposingSupported() == true ||
                            gs?.isResearchSupported() == true
                        }
                    } else {
                        list.repositories
                    }
                }
                .onFailure { e ->
                    _errorMessage.value = "Failed to fetch repositories: ${e.message}"
                }
            _isLoading.value = false
        }
    }

    fun filterRepositories(searchString: String, composeOnlyMode: Boolean = false) {
        // Returns without changing anything when no remote list has been fetched yet.
        val all = _availableRepositories.value ?: return
        // The text search runs first, then the compose-only filter narrows its result, using the
        // same rule as fetchAvailableRepositories.
        var filtered = all.filter(searchString)
        if (composeOnlyMode) {
            filtered = filtered.filter { repo ->
                val gs = GameSystemUtils.gameSystemFromAssociatedRepo(repo.name)
                gs?.isComposingSupported() == true || gs?.isResearchSupported() == true
            }
        }
        _filteredRepositories.value = filtered
    }

    /**
     * Any entry matching by id, exact name or normalized name counts as already installed. For
     * example, local "WH40K-10th" and remote "wh40k 10th" both normalize to "wh40k10th", so the
     * download becomes an update.
     */
    fun downloadRepository(repositoryInfo: RepositoryInfo) {
        viewModelScope.launch {
            _downloadStatus.value = DownloadStatus.DOWNLOADING
            _downloadProgress.value = 0f
            _errorMessage.value = null

            // Check if repository already exists (match by ID or name)
            val existingRepository = _localRepositories.value.find { localRepo ->
                localRepo.id == repositoryInfo.id || 
                localRepo.name == repositoryInfo.name ||
                localRepo.name.lowercase().replace("[^a-z0-9]".toRegex(), "") == 
                    repositoryInfo.name.lowercase().replace("[^a-z0-9]".toRegex(), "")
            }
            
            // updateRepository starts its own coroutine and sets the status again itself;
            // return@launch just ends this one.
            if (existingRepository != null) {
                ForcesLog.d("RepositoryManagerViewModel: Repository already exists (${existingRepository.name}), updating instead of downloading")
                updateRepository(existingRepository)
                return@launch
            }

            // Each progress update is posted to the Main dispatcher as a separate coroutine, so
            // one can run after this call has returned; applyProgress drops such late updates.
            repositoryService.downloadRepository(repositoryInfo) { progress ->
                viewModelScope.launch(Dispatchers.Main) { applyProgress(progress) }
            }.onSuccess { repository ->
                runOptimizationIfEnabled(repository, "download")
                // Optimization is awaited before the reload, but loadLocalRepositories is not
                // awaited, so COMPLETE can be shown before the local list refreshes.
                loadLocalRepositories()
                // Set to COMPLETE explicitly - never set directly from progress callback
                _downloadStatus.value = DownloadStatus.COMPLETE
                // Progress is forced to 1f because the last callback may have reported less.
                _downloadProgress.value = 1f
            }.onFailure { e ->
                _downloadStatus.value = DownloadStatus.ERROR
                _errorMessage.value = "Download failed: ${e.message}"
            }
        }
    }

    /**
     * Runs post-install JSON optimization on the repository.
     * Failures are logged but never surface to the user — optimization is best-effort.
     */
    private suspend fun runOptimizationIfEnabled(repository: Repository, source: String) {
        // The returned count is only logged; it has no effect on state.
        try {
            val count = fileOperations.optimizeRepository(repository)
            ForcesLog.d("RepositoryManagerViewModel: Optimized repository after $source — wrote $count .json sibling(s)")
        } catch (e: Exception) {
            // Exceptions are swallowed, so a download or update is still reported as COMPLETE when
            // optimization fails.
            ForcesLog.d("⚠️  RepositoryManagerViewModel: Repository optimization failed: ${e.message}")
        }
    }

    fun deleteRepository(repository: Repository) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            // On success the local list is reloaded in a separate coroutine, so it refreshes after
            // this one has finished.
            repositoryService.deleteRepository(repository)
                .onSuccess { loadLocalRepositories() }
                .onFailure { e ->
                    _errorMessage.value = "Failed to delete repository: ${e.message}"
                }
            _isLoading.value = false
        }
    }

    fun clearError() { _errorMessage.value = null }

    /**
     * Besides starting a new download or update, this is the only shown way to leave COMPLETE or
     * ERROR and let applyProgress take effect again.
     */
    fun resetDownloadState() {
        _downloadStatus.value = DownloadStatus.IDLE
        _downloadProgress.value = 0f
    }
    
    // ── Helpers ───────────────────────────────────────────────────────────────
    
    /**
     * Applies a DownloadProgress update to the StateFlow fields.
     *
     * Guards against a race condition where a late progress callback
     * arrives after the caller has already set the status to COMPLETE or ERROR.
     * Once the status is COMPLETE or ERROR the progress fields are
     * frozen until the status is changed explicitly (e.g. resetDownloadState()).
     */
    private fun applyProgress(progress: DownloadProgress) {
        // Example: the download returns and the status becomes COMPLETE, then a queued update with
        // 0.8 and DOWNLOADING runs; it is ignored and progress stays at 1f.
        val current = _downloadStatus.value
        if (current == DownloadStatus.COMPLETE || current == DownloadStatus.ERROR) return
        _downloadProgress.value = progress.progress
        // Don't update to COMPLETE from progress callback - COMPLETE is set explicitly
        // by the caller once the download or update has returned
        if (progress.status != DownloadStatus.COMPLETE) {
            _downloadStatus.value = progress.status
        }
    }

    // ── Repository Update Checking ────────────────────────────────────────────

    fun checkForUpdates() {
        // Only local repositories are checked, so if the list has not loaded yet the loop runs
        // zero times and the result is UP_TO_DATE.
        viewModelScope.launch {
            ForcesLog.d("RepositoryManagerViewModel: Starting update check...")
            _updateCheckStatus.value = DownloadStatus.CHECKING_UPDATE
            _errorMessage.value = null

            val updates = mutableMapOf<String, UpdateCheckResult>()
            var anyFailed = false
            ForcesLog.d("RepositoryManagerViewModel: Local repositories count: ${_localRepositories.value.size}")
            _localRepositories.value.forEach { repo ->
                ForcesLog.d("RepositoryManagerViewModel: - ${repo.name} (id: ${repo.id}, version: ${repo.versions.firstOrNull()?.name})")
            }

            // Repositories are checked one after another, each suspending until its own result
            // arrives.
            for (repository in _localRepositories.value) {
                ForcesLog.d("RepositoryManagerViewModel: Checking updates for ${repository.name}...")
                repositoryService.checkForUpdate(repository)
                    .onSuccess { result ->
                        ForcesLog.d("RepositoryManagerViewModel: ${repository.name} - Current: ${result.currentVersion}, Available: ${result.availableVersion}, Has Update: ${result.hasUpdate}")
                        if (result.hasUpdate) {
                            updates[repository.id] = result
                        }
                    }
                    .onFailure { e ->
                        ForcesLog.d("RepositoryManagerViewModel: Failed to check updates for ${repository.name}: ${e.message}")
                        e.printStackTrace()
                        anyFailed = true
                        // If a check fails, the entry from the previous run, if any, is carried
                        // over so a known update is not lost.
                        _repositoryUpdates.value[repository.id]?.let { updates[repository.id] = it }
                    }
            }

            // The whole map is replaced, so entries from earlier checks for repositories now up to
            // date are dropped. Entries whose check failed are kept.
            _repositoryUpdates.value = updates
            ForcesLog.d("RepositoryManagerViewModel: Update check complete. Found ${updates.size} updates")
            // Known updates give UPDATE_AVAILABLE. With none, a failed check gives ERROR rather
            // than UP_TO_DATE.
            _updateCheckStatus.value = when {
                updates.isNotEmpty() -> DownloadStatus.UPDATE_AVAILABLE
                anyFailed -> DownloadStatus.ERROR
                else -> DownloadStatus.UP_TO_DATE
            }
        }
    }

    /**
     * Single-repository update check. Skips the bulk-update status bookkeeping of
     * [checkForUpdates]; a successful result is folded into [_repositoryUpdates]
     * via [rememberUpdateCheck].
     */
    suspend fun checkForUpdate(repository: Repository): kotlin.Result<UpdateCheckResult> {
        // The Result is passed back unchanged; a failure leaves _repositoryUpdates as it was.
        val result = repositoryService.checkForUpdate(repository)
        result.onSuccess { rememberUpdateCheck(it) }
        return result
    }

    /**
     * Records or clears the pending update for the result's repository.
     */
    fun rememberUpdateCheck(result: UpdateCheckResult) {
        // A new map is assigned because StateFlow emits only when the new value is not equal to
        // the old one, and editing the current map in place would change it without notifying
        // collectors.
        val updates = _repositoryUpdates.value.toMutableMap()
        if (result.hasUpdate) updates[result.repository.id] = result
        else updates.remove(result.repository.id)
        _repositoryUpdates.value = updates
    }

    fun updateRepository(repository: Repository) {
        viewModelScope.launch {
            _downloadStatus.value = DownloadStatus.DOWNLOADING
            _downloadProgress.value = 0f
            _errorMessage.value = null

            // Ensure available repositories are fetched before trying to find GitHub info
            if (_availableRepositories.value == null) {
                ForcesLog.d("UpdateRepository: Available repositories not fetched yet, fetching now...")
                val fetchResult = repositoryService.fetchRepositories()
                if (fetchResult.isSuccess) {
                    _availableRepositories.value = fetchResult.getOrNull()
                } else {
                    val error = fetchResult.exceptionOrNull()
                    _errorMessage.value = "Failed to fetch available repositories: ${error?.message}"
                    _downloadStatus.value = DownloadStatus.ERROR
                    return@launch
                }
            }

            // Prefer the repository's stored GitHub URL; fall back to matching against the
            // available repositories (by name, GitHub URL, id, then fuzzy name) only when
            // no URL was stored.
            val preferredUrl = repository.githubUrl

            // Decide which RepositoryInfo to hand to the service, plus how progress updates are applied.
            val (availableRepo, onProgress) = if (preferredUrl.isNullOrBlank()) {
                ForcesLog.d("UpdateRepository: Looking for repository: name='${repository.name}', id='${repository.id}', githubUrl='${repository.githubUrl}'")
                val availableRepositories = _availableRepositories.value?.repositories
                val matchedByName = availableRepositories?.let { repos ->
                    ForcesLog.d("UpdateRepository: Available repositories count: ${repos.size}")
                    ForcesLog.d("UpdateRepository: Sample available repositories:")
                    repos.take(10).forEach { r ->
                        ForcesLog.d("  - name='${r.name}', id='${r.id}', githubUrl='${r.githubUrl}'")
                    }

                    // The fallbacks run in order: exact name, then GitHub URL, then id, then
                    // normalized-name containment either way. The first hit wins. With
                    // containment, "wh40k" and "40k" match each other, so the first such entry in
                    // list order is used.
                    repos.find { it.name == repository.name }
                        ?.also { ForcesLog.d("UpdateRepository: ✓ Matched by exact name: '${it.name}'") }
                        ?: repository.githubUrl?.let { url ->
                            repos.find { it.githubUrl == url }
                                ?.also { ForcesLog.d("UpdateRepository: ✓ Matched by GitHub URL: '${it.githubUrl}'") }
                        }
                        ?: repos.find { it.id == repository.id }
                            ?.also { ForcesLog.d("UpdateRepository: ✓ Matched by ID: '${it.id}'") }
                        ?: repos.find { repoInfo ->
                            val normalizedRepoName = repository.name.lowercase().replace("[^a-z0-9]".toRegex(), "")
                            val normalizedApiName = repoInfo.name.lowercase().replace("[^a-z0-9]".toRegex(), "")
                            val matches = normalizedRepoName.contains(normalizedApiName) || normalizedApiName.contains(normalizedRepoName)
                            if (matches) {
                                ForcesLog.d("UpdateRepository: Fuzzy match candidate: '${repoInfo.name}' (normalized: '$normalizedApiName') vs '${repository.name}' (normalized: '$normalizedRepoName')")
                            }
                            matches
                        }?.also { ForcesLog.d("UpdateRepository: ✓ Matched by fuzzy name: '${it.name}' ~= '${repository.name}'") }
                }
                // A null here means all four lookups failed, or the remote list was null.
                if (matchedByName == null) ForcesLog.d("UpdateRepository: ✗ No match found for '${repository.name}'")
                // return@launch inside run leaves the whole coroutine, so the service is not
                // called when nothing matches.
                val resolved = matchedByName ?: run {
                    _errorMessage.value = "Could not find repository '${repository.name}' in available repositories"
                    _downloadStatus.value = DownloadStatus.ERROR
                    return@launch
                }
                // In this path applyProgress is called directly from the service callback rather
                // than posted to Main.
                resolved to { progress: DownloadProgress -> applyProgress(progress) }
            } else {
                // Example: an entry with availableVersion "v1.2.3" pins that version; "v1.2 beta"
                // contains a space and falls back to "latest", as does a missing entry or one that
                // tracks a branch.
                val updateInfo = _repositoryUpdates.value[repository.id]
                val availableVersion = updateInfo?.availableVersion
                val version = when {
                    // Branch-tracking row: target "latest".
                    updateInfo?.tracksBranch == true -> "latest"

                    // Release-tracking row where we successfully fetched a published version — pin to it.
                    availableVersion != null &&
                        !availableVersion.contains(' ') -> availableVersion

                    // Otherwise fall back to "latest".
                    else -> "latest"
                }
                ForcesLog.d("UpdateRepository: ✓ Building RepositoryInfo from stored GitHub URL (version=$version)")
                // When installDirNameOf returns null, the repository name is used instead.
                val urlPath = installDirNameOf(repository.url) ?: repository.name
                RepositoryInfo(
                    repository.id,
                    urlPath,
                    "",
                    "",
                    version,
                    "",
                    false,
                    preferredUrl
                ) to { progress: DownloadProgress ->
                    viewModelScope.launch(Dispatchers.Main) { applyProgress(progress) }
                    // The explicit Unit makes this lambda return Unit rather than the Job from
                    // launch, so both branches of the if produce the same pair type.
                    Unit
                }
            }

            // repository is the installed copy and availableRepo the chosen source; progress goes
            // through the callback picked above.
            repositoryService.updateRepository(repository, availableRepo, onProgress)
                .onSuccess { updatedRepository ->
                runOptimizationIfEnabled(updatedRepository, "update")
                // Reload the list to reflect the new state.
                loadLocalRepositories()
                // Drop the pending update entry for this repository.
                val updates = _repositoryUpdates.value.toMutableMap()
                // The pending entry is removed only on success; after a failure it stays so the
                // update can be retried.
                updates.remove(repository.id)
                _repositoryUpdates.value = updates
                // Set to COMPLETE explicitly - never set directly from progress callback
                _downloadStatus.value = DownloadStatus.COMPLETE
                _downloadProgress.value = 1f
            }.onFailure { e ->
                _downloadStatus.value = DownloadStatus.ERROR
                _errorMessage.value = "Update failed: ${e.message}"
            }
        }
    }
}
