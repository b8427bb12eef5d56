package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.repository.RepositoryUpdateCheckSession
import com.selvivia.forcescore.repository.RepositoryUpdateNotice
import com.selvivia.forcescore.repository.RepositoryUpdateNoticePhase
import com.selvivia.forcescore.repository.RepositoryUpdateNoticeState
import com.selvivia.forcescore.repository.DownloadStatus
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.utils.RosterNameGenerator
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.repository.Repository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

open class ComposeRosterViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(viewModelScope, ComposeRosterUiState())

    @NativeCoroutinesState
    val uiState: StateFlow<ComposeRosterUiState> = _uiState.asStateFlow()

    // Default implementation - subclasses can override
    protected open fun isGameSystemSupported(repositoryName: String): Boolean {
        // Base implementation - subclasses override for platform-specific logic
        return true
    }

    /**
     * Initialize with available repositories. In debug builds, when no current pick is kept,
     * an Aeronautica repository is pre-selected.
     */
    fun initializeRepositories(repositories: List<RepositoryData>) {
        val sorted = repositories.sortedBy { it.displayName }
        // Keep the current pick across re-fetches.
        val preserved = _uiState.value.selectedRepository?.let { previous -> sorted.find { it.id == previous.id } }
        // A kept pick always wins; the debug pre-selection only applies when the previous pick is
        // absent from the new list, and otherwise the selection becomes null.
        val preselect = preserved
            ?: if (isDebugMode()) sorted.find { it.name.contains("aeronautica", ignoreCase = true)
                    || it.displayName.contains("aeronautica", ignoreCase = true) } else null
        _uiState.value = _uiState.value.copy(
            availableRepositories = sorted,
            selectedRepository = preselect,
            isNameValid = _uiState.value.rosterName.trim().isNotEmpty() // Preserve existing name if any
        )
    }

    /**
     * Update the roster name
     */
    fun updateRosterName(name: String) {
        _uiState.value = _uiState.value.copy(
            rosterName = name,
            isNameValid = name.trim().isNotEmpty()
        )
    }

    fun randomizeRosterName() {
        val randomName = RosterNameGenerator.generateRandomName()
        // Goes through updateRosterName so isNameValid is recomputed.
        updateRosterName(randomName)
    }

    /**
     * Select a repository
     */
    fun selectRepository(repository: RepositoryData) {
        val state = _uiState.value
        state.copy(
            selectedRepository = repository,
            isNameValid = _uiState.value.rosterName.trim().isNotEmpty()
        ).let {
            _uiState.value = it
        }
        // Runs on every selection, including re-selecting the same repository.
        checkForNewerVersion(repository.id)
    }

    // --- Repository update notices -------------------------------------------------------
    // Default implementations are no-ops; subclasses override the hooks below.

    /** The picker selection for a picker key, or null when update notices don't apply here. */
    open fun repositoryForPicker(pickerId: String): Repository? = null

    /** Creates the repository manager used for update checks, or null when there is none. */
    open fun createRepositoryManager(): RepositoryManagerViewModel? = null

    /** Refresh the picker list after a successful update. */
    open fun reloadRepositoriesAfterUpdate() {}

    /**
     * lazy runs createRepositoryManager at most once; a null result is kept too, so update checks
     * stay off for this instance.
     */
    private val repositoryManager: RepositoryManagerViewModel? by lazy { createRepositoryManager() }

    private var updateCheckJob: Job? = null
    // The picker currently being checked (null when idle, or once a result lands) — lets
    // checkForNewerVersion tell a superseded in-flight check from one still worth applying.
    private var checkingPickerId: String? = null

    private fun setNotice(notice: RepositoryUpdateNoticeState?) {
        _uiState.value = _uiState.value.copy(updateNotice = notice)
    }

    /**
     * Checks the just-selected repository for a published update and surfaces a banner — once per
     * session via [RepositoryUpdateCheckSession], so a repo is only checked while its result hasn't
     * already been seen, and not at all once this repository's notice was dismissed.
     */
    private fun checkForNewerVersion(pickerId: String) {
        val current = _uiState.value.updateNotice
        // An UPDATED banner for the same picker is kept, and a download in progress blocks any new
        // check, so neither is wiped by re-selecting.
        if (current?.pickerId == pickerId && current.phase == RepositoryUpdateNoticePhase.UPDATED) return
        if (current?.phase == RepositoryUpdateNoticePhase.UPDATING) return
        // Any earlier check is cancelled and its banner cleared before the early returns below, so
        // a banner never lingers for a repository that is no longer selected.
        updateCheckJob?.cancel()
        setNotice(null)
        val manager = repositoryManager ?: return
        val repository = repositoryForPicker(pickerId) ?: return
        val sessionKey = RepositoryUpdateCheckSession.key(repository)
        if (RepositoryUpdateCheckSession.isDismissed(sessionKey)) return

        // A cached result without an update shows nothing and still skips the network check.
        RepositoryUpdateCheckSession.cached(sessionKey)?.let { cached ->
            if (cached.hasUpdate) setNotice(RepositoryUpdateNotice.available(pickerId, cached, RepositoryUpdateNotice::formatDate))
            return  // already checked this session
        }
        // Recorded before launching; the coroutine compares against it after the suspending call,
        // so a result for a picker that was switched away from is dropped.
        checkingPickerId = pickerId
        updateCheckJob = viewModelScope.coroutineScope.launch {
            val result = manager.checkForUpdate(repository).getOrNull()
            // The user may have switched repositories while the check was in flight.
            if (checkingPickerId != pickerId) return@launch
            checkingPickerId = null
            // A failed check is not remembered, so selecting this repository again retries it.
            if (result == null) return@launch
            RepositoryUpdateCheckSession.remember(sessionKey, result)
            // Reassign (including to null when no update).
            setNotice(if (result.hasUpdate) RepositoryUpdateNotice.available(pickerId, result, RepositoryUpdateNotice::formatDate) else null)
        }
    }

    /** Dismiss the banner and suppress this session's re-check of just that repository. */
    fun dismissUpdateNotice() {
        val notice = _uiState.value.updateNotice ?: return
        repositoryForPicker(notice.pickerId)?.let {
            // Suppression is keyed by the repository key, not the picker id; if the picker has no
            // repository, the banner is still cleared but nothing is suppressed.
            RepositoryUpdateCheckSession.dismiss(RepositoryUpdateCheckSession.key(it))
        }
        setNotice(null)
    }

    /** Download the selected repository's update in place, then reload with the new definitions. */
    fun startRepositoryUpdate() {
        val notice = _uiState.value.updateNotice ?: return
        if (notice.phase != RepositoryUpdateNoticePhase.UPDATE_AVAILABLE) return
        val manager = repositoryManager ?: return
        val repository = repositoryForPicker(notice.pickerId) ?: return
        // Moving to UPDATING before launching makes a second tap fail the phase check above and
        // makes checkForNewerVersion return early until the download ends.
        setNotice(notice.copy(phase = RepositoryUpdateNoticePhase.UPDATING, progress = 0f, error = null))
        // Hand this session's cached check result to the manager.
        RepositoryUpdateCheckSession.cached(RepositoryUpdateCheckSession.key(repository))?.let(manager::rememberUpdateCheck)

        viewModelScope.coroutineScope.launch {
            // Reset before starting so that the wait for a terminal status below begins from fresh
            // download state.
            manager.resetDownloadState()
            manager.updateRepository(repository)
            // Track progress while waiting for the terminal download status.
            val progressJob = launch {
                // Progress is applied only while the banner is still UPDATING; this collector is
                // cancelled once a terminal status arrives.
                manager.downloadProgress.collect { progress ->
                    _uiState.value.updateNotice
                        ?.takeIf { it.phase == RepositoryUpdateNoticePhase.UPDATING }
                        ?.let { setNotice(it.copy(progress = progress)) }
                }
            }
            val status = manager.downloadStatus.first {
                it == DownloadStatus.COMPLETE || it == DownloadStatus.ERROR
            }
            progressJob.cancel()
            if (status == DownloadStatus.COMPLETE) {
                // A new state is built, so progress and any earlier error message are dropped;
                // UPDATED then blocks a re-check of this picker.
                setNotice(RepositoryUpdateNoticeState(
                    pickerId = notice.pickerId,
                    phase = RepositoryUpdateNoticePhase.UPDATED,
                ))
                // Re-fetch the picker list.
                reloadRepositoriesAfterUpdate()
            } else {
                // Rebuilt from the notice captured at the start, so the banner returns to
                // UPDATE_AVAILABLE and the update can be retried.
                setNotice(notice.copy(
                    phase = RepositoryUpdateNoticePhase.UPDATE_AVAILABLE,
                    error = "The update didn't finish. Try again, or update it from Repositories."
                ))
            }
        }
    }

    fun setForcesAccountAvailability(canOffer: Boolean, signedIn: Boolean, storageFull: Boolean) {
        _uiState.value = _uiState.value.copy(
            canOfferForcesAccountSave = canOffer,
            forcesAccountSignedIn = signedIn,
            forcesAccountStorageFull = storageFull,
            saveToForcesAccount = _uiState.value.saveToForcesAccount && canOffer && signedIn && !storageFull
        )
    }

    fun setSaveToForcesAccount(enabled: Boolean) {
        val state = _uiState.value
        // Enabling is refused unless the account can be offered, is signed in and has room;
        // disabling is always allowed.
        if (enabled && (!state.canOfferForcesAccountSave || !state.forcesAccountSignedIn || state.forcesAccountStorageFull)) {
            return
        }
        _uiState.value = state.copy(saveToForcesAccount = enabled)
    }

    open fun createRoster() {
        val currentState = _uiState.value
        // Does nothing without a selection; name validity is not checked here.
        val selectedRepo = currentState.selectedRepository ?: return
        
        viewModelScope.coroutineScope.launch {
            _uiState.value = _uiState.value.copy(isCreating = true)
            
            try {
                // Platform-specific: Check if game system is supported
                if (!isGameSystemSupported(selectedRepo.name)) {
                    _uiState.value = _uiState.value.copy(
                        isCreating = false,
                        showError = true,
                        errorMessage = "This game system (${selectedRepo.displayName}) is currently unsupported for roster composition. It's still in beta and will be available soon."
                    )
                    // Returning inside try skips the delay and the navigation flag.
                    return@launch
                }
                
                // Small delay before navigating
                delay(300)
                
                _uiState.value = _uiState.value.copy(
                    isCreating = false,
                    shouldNavigateToForceMakeup = true
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isCreating = false,
                    showError = true,
                    errorMessage = "Failed to create roster: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Dismiss error and reset error state
     */
    fun dismissError() {
        _uiState.value = _uiState.value.copy(
            showError = false,
            errorMessage = ""
        )
    }
    
    /**
     * Mark navigation as handled
     */
    fun onNavigatedToForceMakeup() {
        // Clears the one-shot navigation flag so the screen does not navigate again on the next
        // state emission.
        _uiState.value = _uiState.value.copy(shouldNavigateToForceMakeup = false)
    }

    /**
     * Get the currently selected game system based on the repository, if any
     */
    val selectedGameSystem: GameSystem?
        get() {
            // Worked out on each read from the current selection; null when nothing is selected.
            return _uiState.value.selectedRepository?.let { repo ->
                GameSystemUtils.gameSystemFromAssociatedRepo(repo.name)
            }
        }
}
