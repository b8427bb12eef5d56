/*
 * Runs a batch thumbnail fetch in the view model's coroutine scope and publishes each stage as an
 * immutable state snapshot. performSearch replaces the state and launches a job that builds a
 * download service and the fetch use case, then routes the use case's progress callbacks through
 * updateProgress. The final success or failure clears the searching flag and stores either the
 * result or a message. reset cancels that job and restores defaults. Every change goes through
 * _uiState, which uiState exposes read-only.
 */
package com.selvivia.forcescore.thumbnails.viewmodels

import com.selvivia.forcescore.thumbnails.ThumbnailFetchProgress
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.selvivia.forcescore.thumbnails.download.ThumbnailDownloadServiceImpl
import com.selvivia.forcescore.thumbnails.search.ThumbnailSearchService
import com.selvivia.forcescore.thumbnails.usecases.FetchUnitThumbnailsUseCase
import com.selvivia.forcescore.thumbnails.usecases.UnitThumbnailRequest
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.experimental.ExperimentalObjCRefinement

/**
 * ViewModel for batch thumbnail search operations.
 * Manages all state needed for UI.
 */
@OptIn(ExperimentalObjCRefinement::class)
open class BatchThumbnailSearchViewModel(
    private val repository: UnitThumbnailRepository = UnitThumbnailRepositoryImpl(),
    private val searchService: ThumbnailSearchService,
) : ViewModel() {
    private val _uiState = MutableStateFlow(viewModelScope, BatchThumbnailSearchUiState())
    
    @NativeCoroutinesState
    val uiState: StateFlow<BatchThumbnailSearchUiState> = _uiState.asStateFlow()

    /**
     * Kept only so reset can cancel a running search; it is null before the first search and after
     * reset.
     */
    private var searchJob: Job? = null
    
    /**
     * Start batch thumbnail search
     * 
     * @param units List of units to search thumbnails for
     * @param gameSystemId Game system ID
     * @param gameSystemName Game system name
     */
    fun performSearch(
        units: List<UnitThumbnailRequest>,
        gameSystemId: String,
        gameSystemName: String
    ) {
        // Ignores a second call while a search is running instead of queueing it or starting a
        // parallel one.
        if (_uiState.value.isSearching) return
        
        // Builds a fresh state instead of copying, so any result or errorMessage from an earlier
        // run is cleared before this one starts.
        _uiState.value = BatchThumbnailSearchUiState(
            isSearching = true,
            currentUnitName = "Starting search...",
            total = units.size
        )
        
        searchJob = viewModelScope.coroutineScope.launch {
            try {
                val downloadService = ThumbnailDownloadServiceImpl()
                val useCase = FetchUnitThumbnailsUseCase(
                    repository = repository,
                    searchService = searchService,
                    downloadService = downloadService
                )
                
                val result = useCase(
                    units = units,
                    gameSystemId = gameSystemId,
                    gameSystemName = gameSystemName,
                    onProgress = { update -> updateProgress(update) }
                )
                
                // Throws if the job was cancelled while the use case ran, so a late result cannot
                // overwrite the state that reset just restored.
                ensureActive()
                result.fold(
                    onSuccess = { br ->
                        _uiState.value = _uiState.value.copy(
                            isSearching = false,
                            progress = 1f,
                            result = br
                        )
                    },
                    onFailure = { exception ->
                        _uiState.value = _uiState.value.copy(
                            isSearching = false,
                            errorMessage = exception.message ?: "Unknown error"
                        )
                    }
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates through the coroutine instead of falling
                // into the generic handler below and showing up as an error.
                throw e
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isSearching = false,
                    errorMessage = e.message ?: "Unknown error"
                )
            }
        }
    }
    
    /**
     * Update progress from use case
     */
    private fun updateProgress(progress: ThumbnailFetchProgress) {
        // Avoids dividing by zero: current 3 of total 12 gives 0.25, and total 0 gives 0.
        val percent = if (progress.total > 0) {
            progress.current.toFloat() / progress.total
        } else {
            0f
        }
        
        _uiState.value = _uiState.value.copy(
            progress = percent,
            current = progress.current,
            currentUnitName = progress.currentUnitName,
            total = progress.total
        )
    }
    
    /**
     * Reset UI state (clear results/errors)
     */
    fun reset() {
        // Cancels before clearing state, so a running search cannot write its outcome over the
        // defaults.
        searchJob?.cancel()
        searchJob = null
        _uiState.value = BatchThumbnailSearchUiState()
    }
}
