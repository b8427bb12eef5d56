/*
 * Finds, shows and replaces the stored thumbnail of one unit for a single screen. initialize fills
 * the one UI state flow with the unit's identity and starts a cache lookup. performSearch and
 * saveUserProvidedThumbnail then read that identity from the state and delete any stored thumbnail
 * through the repository. After that, performSearch runs a one-unit fetch use case, while
 * saveUserProvidedThumbnail saves the caller's bytes. Every outcome is reported by copying a new
 * value into the same state flow, and initialize should run first because the other calls key on
 * the unit name and game system id it stores.
 */
package com.selvivia.forcescore.thumbnails.viewmodels

import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.selvivia.forcescore.thumbnails.download.ThumbnailDownloadServiceImpl
import com.selvivia.forcescore.thumbnails.search.ThumbnailSearchService
import com.selvivia.forcescore.thumbnails.usecases.FetchUnitThumbnailsUseCase
import com.selvivia.forcescore.thumbnails.usecases.UnitThumbnailRequest
import com.selvivia.forcescore.utils.UUIDGenerator
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * ViewModel for individual thumbnail search.
 * Handles searching for a single unit's thumbnail.
 */
@OptIn(ExperimentalTime::class)
class ThumbnailSearchViewModel(
    private val repository: UnitThumbnailRepository = UnitThumbnailRepositoryImpl(),
    private val searchService: ThumbnailSearchService
) : ViewModel() {

    /**
     * Backing state, created inside the view model's scope; it holds the default
     * ThumbnailSearchUiState until initialize replaces it.
     */
    private val _uiState = MutableStateFlow(viewModelScope, ThumbnailSearchUiState())

    /**
     * Read-only view of the state; the annotation lets KMP-NativeCoroutines generate a native
     * accessor for Swift callers.
     */
    @NativeCoroutinesState
    val uiState: StateFlow<ThumbnailSearchUiState> = _uiState.asStateFlow()

    /**
     * Initialize the search with unit details and check if thumbnail exists
     */
    fun initialize(unitName: String, catalogueName: String?, gameSystemId: String, gameSystemName: String) {
        // Replaces the whole state rather than copying it, so results, messages and the searching
        // flag from an earlier unit are dropped; a catalogue name of "  Core " is stored as
        // "Core".
        _uiState.value = ThumbnailSearchUiState(
            unitName = unitName,
            catalogueName = catalogueName?.trim(),
            gameSystemId = gameSystemId,
            gameSystemName = gameSystemName
        )

        // Check for existing thumbnail
        viewModelScope.coroutineScope.launch {
            // Runs after the new state is set, so the lookup uses this unit's name and game system
            // id.
            checkExistingThumbnail()
        }
    }

    /**
     * Check if a thumbnail already exists for this unit
     */
    private suspend fun checkExistingThumbnail() {
        // Snapshot taken before the suspending lookup; the compareAndSet below compares against
        // it.
        val state = _uiState.value
        try {
            val existingThumbnail = repository.getThumbnail(
                unitName = state.unitName,
                gameSystemId = state.gameSystemId
            )

            // Only a FOUND entry that actually holds bytes is shown; NOT_FOUND, ERROR or byte-less
            // entries leave the state untouched.
            if (existingThumbnail != null && 
                existingThumbnail.status == ThumbnailStatus.FOUND &&
                existingThumbnail.thumbnailData != null) {
                // Writes only if the state still equals the snapshot, so a search or photo save
                // that changed the state during the lookup is not overwritten by cached data.
                _uiState.compareAndSet(state, state.copy(
                    thumbnailData = existingThumbnail.thumbnailData,
                    searchStatus = existingThumbnail.status,
                    searchMessage = "Thumbnail loaded from cache"
                ))
            }
        } catch (e: Exception) {
            // Ignore errors checking cache
        }
    }

    /**
     * Perform the search for the thumbnail
     */
    fun performSearch() {
        val state = _uiState.value
        // The flag is checked on the value read synchronously here, but it is set to true only
        // inside the coroutine below.
        if (state.isSearching) return

        viewModelScope.coroutineScope.launch {
            // Starts from the snapshot and clears earlier results, so the UI shows only the
            // searching state while the fetch runs.
            _uiState.value = state.copy(
                isSearching = true,
                searchMessage = null,
                searchStatus = null,
                thumbnailData = null
            )

            // Any exception thrown here, including one from the delete or the use case, ends in
            // the catch below with status ERROR and isSearching false.
            try {
                // Delete any existing thumbnail
                repository.getThumbnail(state.unitName, state.gameSystemId)?.let { existing ->
                    repository.deleteThumbnail(existing.id)
                }

                // Use the FetchUnitThumbnailsUseCase to search and store
                val useCase = FetchUnitThumbnailsUseCase(
                    repository = repository,
                    searchService = searchService,
                    downloadService = ThumbnailDownloadServiceImpl()
                )

                // One-item request; the catalogue name was already trimmed by initialize, so
                // trimming again leaves it unchanged.
                val request = UnitThumbnailRequest(
                    unitName = state.unitName,
                    catalogueName = state.catalogueName?.trim()
                )

                // Returns a Result, and a failed Result is handled the same way as a thrown
                // exception.
                val result = useCase(
                    units = listOf(request),
                    gameSystemId = state.gameSystemId,
                    gameSystemName = state.gameSystemName,
                    onProgress = { /* Progress updates are not shown for a single unit */ }
                )

                // On success the outcome is read back from the repository, since the handler does
                // not use the Result's value.
                result.fold(
                    onSuccess = {
                        // Get the stored thumbnail
                        val thumbnail = repository.getThumbnail(state.unitName, state.gameSystemId)
                        if (thumbnail != null) {
                            val message: String
                            val data: ByteArray?
                            
                            when (thumbnail.status) {
                                // Bytes are shown only for FOUND; for NOT_FOUND, ERROR or any
                                // other status the image is cleared even if the stored entry holds
                                // data.
                                ThumbnailStatus.FOUND -> {
                                    message = "Thumbnail found and cached!"
                                    data = thumbnail.thumbnailData
                                }
                                ThumbnailStatus.NOT_FOUND -> {
                                    message = "No thumbnail found for this unit."
                                    data = null
                                }
                                ThumbnailStatus.ERROR -> {
                                    message = "Error searching for thumbnail."
                                    data = null
                                }
                                else -> {
                                    // Fallback for any status not matched above.
                                    message = "Search completed."
                                    data = null
                                }
                            }
                            
                            // Copies the current value rather than the snapshot, so identity
                            // fields set since the search began are kept.
                            _uiState.value = _uiState.value.copy(
                                isSearching = false,
                                thumbnailData = data,
                                searchStatus = thumbnail.status,
                                searchMessage = message
                            )
                        } else {
                            // When the search succeeds with no stored entry, searchStatus stays
                            // null as cleared at the start.
                            _uiState.value = _uiState.value.copy(
                                isSearching = false,
                                searchMessage = "Search completed but no thumbnail saved."
                            )
                        }
                    },
                    onFailure = { error ->
                        _uiState.value = _uiState.value.copy(
                            isSearching = false,
                            searchStatus = ThumbnailStatus.ERROR,
                            searchMessage = "Error: ${error.message ?: "Unknown error"}"
                        )
                    }
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isSearching = false,
                    searchStatus = ThumbnailStatus.ERROR,
                    searchMessage = "Error: ${e.message ?: "Unknown error"}"
                )
            }
        }
    }

    /**
     * Clear search results
     */
    fun clearResults() {
        // Keeps unit identity and isSearching, so a search that is still running reports its
        // result afterwards.
        _uiState.value = _uiState.value.copy(
            thumbnailData = null,
            searchStatus = null,
            searchMessage = null
        )
    }

    /**
     * Save a user-provided photo as the thumbnail for this unit
     * @param imageData The raw image bytes
     */
    fun saveUserProvidedThumbnail(imageData: ByteArray) {
        val state = _uiState.value
        // Without a name and game system id there is no key to store under, so the call does
        // nothing.
        if (state.unitName.isBlank() || state.gameSystemId.isBlank()) return

        viewModelScope.coroutineScope.launch {
            try {
                // Delete any existing thumbnail first
                repository.getThumbnail(state.unitName, state.gameSystemId)?.let { existing ->
                    repository.deleteThumbnail(existing.id)
                }

                // Create a new thumbnail with the user-provided image
                val thumbnail = UnitThumbnail(
                    UUIDGenerator.generateId(),
                    state.unitName,
                    UnitThumbnail.normalizeName(state.unitName),
                    state.gameSystemId,
                    null,
                    imageData,
                    Clock.System.now().toEpochMilliseconds(),
                    null,
                    ThumbnailStatus.FOUND,
                    true
                )

                // The new entry gets a fresh id, the raw and normalized unit name, the game system
                // id, the image bytes, the current time in epoch milliseconds and status FOUND.
                // The null slots are left empty, and it replaces the entry deleted above.
                repository.saveThumbnail(thumbnail)

                // Built from the snapshot taken at call time, so it reapplies that snapshot's
                // other fields, including isSearching.
                _uiState.value = state.copy(
                    thumbnailData = imageData,
                    searchStatus = ThumbnailStatus.FOUND,
                    searchMessage = "Photo saved as thumbnail"
                )
            } catch (e: Exception) {
                // On failure the image from the snapshot stays shown, and only the status and
                // message change.
                _uiState.value = state.copy(
                    searchStatus = ThumbnailStatus.ERROR,
                    searchMessage = "Error saving photo: ${e.message ?: "Unknown error"}"
                )
            }
        }
    }
}
