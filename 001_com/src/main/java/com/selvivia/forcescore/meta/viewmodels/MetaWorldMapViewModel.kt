package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.meta.models.MetaCountryStatDTO
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the world map. Loads the per-country breakdown for the game system
 * it's created for and holds it for the screen.
 */
class MetaWorldMapViewModel(
    private val metaRepository: MetaRepository,
    private val gameSystemName: String,
) : ViewModel() {

    private val _countries = MutableStateFlow<List<MetaCountryStatDTO>>(emptyList())
    @NativeCoroutinesState
    val countries: StateFlow<List<MetaCountryStatDTO>> = _countries.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** Latches true after the first successful load, so [loadIfNeeded] won't refetch. */
    private var loaded = false

    /** Non-null when the countries fetch threw. Cleared at the start of each load. */
    private val _errorMessage = MutableStateFlow<String?>(null)
    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun loadIfNeeded() {
        // Skips the fetch after a success or while one is running. A failed load leaves loaded
        // false, so the next call fetches again.
        if (!loaded && !_isLoading.value) {
            load()
        }
    }

    /**
     * Skips the guards in loadIfNeeded, so it refetches even after success.
     */
    fun retry() = load()

    private fun load() {
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            // Clears the previous error so a retry doesn't show a stale message while loading.
            _errorMessage.value = null
            try {
                _countries.value = metaRepository.getCountries(gameSystemName)
                loaded = true
            } catch (e: Exception) {
                ForcesLog.d("FORCES: Meta: World map countries failed for '$gameSystemName' — ${e.message}")
                // Drops the earlier list so old countries aren't shown next to the error.
                _countries.value = emptyList()
                // Fixed text is the fallback so the error is non-null whenever the fetch threw.
                _errorMessage.value = e.message ?: "Couldn't load the world map."
            } finally {
                // Runs on both success and failure, so loading always ends.
                _isLoading.value = false
            }
        }
    }
}
