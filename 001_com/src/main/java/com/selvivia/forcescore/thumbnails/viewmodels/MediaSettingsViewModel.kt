/*
 * Exposes the thumbnail cache's statistics and a clear-all action to a UI layer as read-only
 * StateFlows over private MutableStateFlows that only this class writes. Creating the view model
 * starts a statistics load at once. Each operation runs in its own coroutine and toggles its own
 * loading flag. Error and success messages stay set until the UI calls clearError or
 * clearSuccessMessage.
 */
package com.selvivia.forcescore.thumbnails.viewmodels

import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for managing media/thumbnail settings.
 * Provides functionality for viewing cache statistics and clearing cached thumbnails.
 */
open class MediaSettingsViewModel(
    private val repository: UnitThumbnailRepository = UnitThumbnailRepositoryImpl()
) : ViewModel() {

    /** Cache statistics */
    private val _cacheStatistics = MutableStateFlow(CacheStatistics())
    @NativeCoroutinesState
    val cacheStatistics: StateFlow<CacheStatistics> = _cacheStatistics.asStateFlow()

    /** Loading state for cache operations */
    private val _isLoading = MutableStateFlow(false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** Loading state for clear cache operation */
    private val _isClearing = MutableStateFlow(false)
    @NativeCoroutinesState
    val isClearing: StateFlow<Boolean> = _isClearing.asStateFlow()

    /** Error state */
    private val _error = MutableStateFlow<String?>(null)
    @NativeCoroutinesState
    val error: StateFlow<String?> = _error.asStateFlow()

    /** Success message state */
    private val _successMessage = MutableStateFlow<String?>(null)
    @NativeCoroutinesState
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    /**
     * Initializers and init blocks run in textual order, so this block must stay below the flow
     * declarations that the launched coroutine writes to.
     */
    init {
        loadCacheStatistics()
    }

    /**
     * Loads current cache statistics.
     */
    fun loadCacheStatistics() {
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true

            try {
                // Count and size are fetched one after the other, and the statistics are replaced
                // only once both succeed, so a failure keeps the previous values.
                val count = repository.getCachedCount()
                val size = repository.getEstimatedCacheSize()
                _cacheStatistics.value = CacheStatistics(count, size)
            } catch (e: Exception) {
                // A new failure overwrites any earlier error, and a null exception message appears
                // as the text "null".
                _error.value = "Failed to load cache statistics: ${e.message}"
            } finally {
                // Runs on success and on failure, so the loading flag never stays true after the
                // fetch ends.
                _isLoading.value = false
            }
        }
    }

    /**
     * Clears all cached thumbnails.
     */
    fun clearAllThumbnails() {
        viewModelScope.coroutineScope.launch {
            _isClearing.value = true

            try {
                repository.clearAllThumbnails()
                // Statistics are zeroed locally instead of being fetched again from the
                // repository.
                _cacheStatistics.value = CacheStatistics(0, 0L)
                _successMessage.value = "All thumbnails cleared"
            } catch (e: Exception) {
                // On failure the previous statistics and any earlier success message are left as
                // they were.
                _error.value = "Failed to clear thumbnails: ${e.message}"
            } finally {
                _isClearing.value = false
            }
        }
    }

    /**
     * Clears the current error message.
     */
    fun clearError() {
        _error.value = null
    }

    /**
     * Clears the current success message.
     */
    fun clearSuccessMessage() {
        _successMessage.value = null
    }
}
