/*
 * Holds the stratagem list and a filtered, sorted copy for display as StateFlows, and fills them
 * from CSV downloads run in the view model's coroutine scope. Each download's progress events
 * drive loading flags and the message flow. A successful parse replaces or merges the full list
 * and then calls applyFilters, which rebuilds _filteredStratagems from the faction, detachment,
 * multi-detachment and sort state. The sort and boarding-action setters update their flow, save
 * the choice and re-filter. onCleared closes both network services.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.cache.StratagemsCacheManager
import com.selvivia.forcesmodels.network.CsvType
import com.selvivia.forcesmodels.network.GameDatacardsService
import com.selvivia.forcesmodels.network.StrategemsNetworkService
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The class is open, and its internal flows let other code in the module write state directly.
 */
open class StrategemsViewModel : ViewModel() {

    private val networkService = StrategemsNetworkService()
    internal val gameDatacardsService = GameDatacardsService()
    private val cacheManager = StratagemsCacheManager()

    // Multi-detachment filtering support
    private var multiDetachmentFilter: List<String>? = null

    // Core state
    internal val _stratagems = MutableStateFlow<List<StratagemData>>(emptyList())
    /**
     * Read-only view of the full list; whichever download succeeded last decides its contents.
     */
    val stratagems = _stratagems.asStateFlow()

    // Stratagems added by the last successful stratagems download
    private var downloadedStratagems: List<StratagemData> = emptyList()

    /**
     * Only applyFilters and clearCache write this in the shown code; it is the list the UI should
     * render.
     */
    internal val _filteredStratagems = MutableStateFlow<List<StratagemData>>(emptyList())

    internal val _isLoadingFactions = MutableStateFlow(false)

    internal val _isLoadingStratagems = MutableStateFlow(false)

    internal val _errorMessage = MutableStateFlow<String?>(null)

    internal val _selectedFactionId = MutableStateFlow<String?>(null)

    private val _selectedDetachment = MutableStateFlow<String?>(null)

    // Sorting and filtering preferences
    private val _sortOption = MutableStateFlow(StratagemSortOption.NAME_ASC)

    private val _showBoardingActions = MutableStateFlow(true)

    /**
     * Holds display text, not a timestamp value; clearCache resets it to the same "Never" text.
     */
    internal val _lastUpdateTime = MutableStateFlow("Never")

    internal val _isUsingCache = MutableStateFlow(false)

    /**
     * The cache is cleared before the lists are emptied, and the update time and cache flag are
     * reset last, all within one launched coroutine.
     */
    fun clearCache() {
        viewModelScope.coroutineScope.launch {
            cacheManager.clearCache()
            withContext(Dispatchers.Default) {
                _stratagems.value = emptyList()
                _filteredStratagems.value = emptyList()
            }
            _lastUpdateTime.value = "Never"
            _isUsingCache.value = false
        }
    }

    fun downloadWithProgress() {
        viewModelScope.coroutineScope.launch {
            _isLoadingFactions.value = true
            _errorMessage.value = null

            // collect suspends until the download flow completes, so events are handled one at a
            // time in emitted order.
            networkService.downloadWithProgress(CsvType.FACTIONS).collect { progress ->
                when (progress) {
                    is NetworkProgress.Started -> {
                        _isLoadingFactions.value = true
                        _errorMessage.value = "üì° Starting factions download..."
                    }

                    is NetworkProgress.Progress -> {
                        val percentage = progress.percentage
                        _errorMessage.value = "üì• ${progress.message} ($percentage%)"

                        // If we have partial data, try to parse it for incremental loading
                        if (progress.data != null && progress.data.isNotEmpty()) {
                            try {
                                // Each chunk's parse replaces the whole list rather than
                                // appending. An empty result leaves the previous list in place,
                                // and a thrown parse error is logged at debug level so the
                                // download keeps going.
                                val partialFactions = parseFactionsCsvColumnSafe(progress.data)
                                if (partialFactions.isNotEmpty()) {
                                    _stratagems.value = partialFactions
                                    applyFilters()
                                }
                            } catch (e: Exception) {
                                StratagemsLogger.debug(StrategemsViewModel::class.simpleName, "Failed to parse chunk: ${e.message}")
                            }
                        }
                    }

                    is NetworkProgress.Success -> {
                        try {
                            // For factions list, just parse the main factions (no fetching)
                            val factions = parseFactionsCsvColumnSafe(progress.data)
                            // This replaces everything in _stratagems, including any stratagems
                            // merged in by an earlier stratagems download.
                            _stratagems.value = factions

                            applyFilters()

                            // Background fetch all detachment counts for caching (not displayed)
                            viewModelScope.coroutineScope.launch {
                                try {
                                    StratagemsLogger.debug(StrategemsViewModel::class.simpleName, "Background downloading factions datacards to get detachment counts...")
                                    // Runs in its own coroutine, so the success branch goes on to
                                    // validate the selection without waiting for the datacards
                                    // download. Its failures are only logged at info level, and
                                    // _errorMessage is untouched.
                                    gameDatacardsService.createDatacardsDownloadFlow().collect { datacardsProgress ->
                                        if (datacardsProgress is NetworkProgress.Success) {
                                            val gameDatacards = GameDatacardsParser.parseFromCsv(datacardsProgress.data)
                                            StratagemsLogger.debug(StrategemsViewModel::class.simpleName, "Cached detachment counts for ${gameDatacards.size} factions in background")
                                        }
                                    }
                                } catch (e: Exception) {
                                    StratagemsLogger.info(StrategemsViewModel::class.simpleName, "Background detachment count caching failed: ${e.message}")
                                    // This is non-critical, so we don't show errors to the user
                                }
                            }

                            // Runs after the new list and filters are in place, so the selection
                            // is checked against the freshly parsed factions.
                            validateAndClearInvalidSelection()

                            // Clear progress message and finish loading
                            _errorMessage.value = null
                            _isLoadingFactions.value = false

                        } catch (e: Exception) {
                            // A parse failure keeps whatever partial list an earlier Progress
                            // event already stored.
                            _errorMessage.value = "Failed to parse factions: ${e.message}"
                            _isLoadingFactions.value = false
                        }
                    }

                    is NetworkProgress.Failed -> {
                        _errorMessage.value = "Failed to download factions: ${progress.error}"
                        _isLoadingFactions.value = false
                    }
                }
            }
        }
    }

    internal fun downloadStratagemsWithProgress() {
        viewModelScope.coroutineScope.launch {
            _isLoadingStratagems.value = true

            // Only Success and Failed change state; Started and Progress events fall through to
            // the empty else branch.
            networkService.downloadWithProgress(CsvType.STRATAGEMS).collect { progress ->
                when (progress) {
                    is NetworkProgress.Success -> {
                        // Parse the stratagems CSV data
                        val newStratagems = parseStratagemsCsvColumnSafe(progress.data)

                        // Add to existing stratagems
                        val currentStratagems = _stratagems.value.toMutableList()
                        // Entries from an earlier successful download are removed first, so a
                        // second download replaces them instead of appending them again.
                        currentStratagems.removeAll(downloadedStratagems)
                        // Example: if the list is [F, A, B] and the last download gave [A, B], a
                        // new download of [A2, C] gives [F] after removal and then [F, A2, C].
                        // removeAll matches by equality, so any entry equal to a previously
                        // downloaded one is removed too.
                        currentStratagems.addAll(newStratagems)
                        // Remembering this batch lets the next successful download remove exactly
                        // these entries.
                        downloadedStratagems = newStratagems
                        _stratagems.value = currentStratagems

                        // Reapply filters with the new data
                        applyFilters()

                        // The loading flag clears even when the parse returned nothing; the empty
                        // case is only printed.
                        _isLoadingStratagems.value = false

                        if (newStratagems.isEmpty()) {
                            println("‚ö†Ô∏è Warning: No stratagems were parsed from CSV")
                        }
                    }
                    is NetworkProgress.Failed -> {
                        _errorMessage.value = "Failed to download stratagems: ${progress.error}"
                        println("‚ùå Stratagems download failed: ${progress.error}")
                        _isLoadingStratagems.value = false
                    }
                    else -> {
                        // Handle other progress states
                    }
                }
            }
        }
    }

    /**
     * Both services are closed after super.onCleared(). Any download coroutines are expected to
     * have stopped by then, since they run in the view model's scope.
     */
    override fun onCleared() {
        super.onCleared()
        networkService.close()
        gameDatacardsService.close()
    }

    // Filtering for both search and detachment
    internal fun applyFilters() {
        // Handle multi-detachment filtering
        if (multiDetachmentFilter != null) {
            // The early return keeps the faction and detachment branches below from overwriting
            // the multi-detachment result.
            applyMultiDetachmentFilter()
            return
        }

        val query = _selectedFactionId.value
        val selectedDetachment = _selectedDetachment.value

        // A selected faction takes precedence, and the detachment goes along with it. A detachment
        // alone filters by detachment only. With neither set, an entry must pass search, the
        // boarding-actions rule and the core rule together.
        when {
            query != null -> filterByFactionId(query, selectedDetachment)
            selectedDetachment != null -> filterByDetachment(selectedDetachment)
            else -> {
                _filteredStratagems.value = applySorting(_stratagems.value.filter { stratagem ->
                    matchesSearch(stratagem) && shouldShowStratagem(stratagem) && shouldShowCore(stratagem)
                })
            }
        }
    }

    // Apply sorting to a list of stratagems
    internal fun applySorting(stratagems: List<StratagemData>): List<StratagemData> {
        // sortedBy is stable, so entries with equal keys keep their input order. CP sorting
        // compares extractCpValue of each entry's costDisplay text rather than the text itself.
        return when (_sortOption.value) {
            StratagemSortOption.NAME_ASC -> stratagems.sortedBy { it.name }
            StratagemSortOption.NAME_DESC -> stratagems.sortedByDescending { it.name }
            StratagemSortOption.CP_ASC -> stratagems.sortedBy { extractCpValue(it.costDisplay()) }
            StratagemSortOption.CP_DESC -> stratagems.sortedByDescending { extractCpValue(it.costDisplay()) }
        }
    }

    fun setSortOption(option: StratagemSortOption) {
        // The new option is set before it is saved and before filters are reapplied, so the
        // re-sort reads the new value.
        viewModelScope.coroutineScope.launch {
            _sortOption.value = option
            saveSortPreference(option)
            applyCurrentFilters()
        }
    }

    fun toggleSortDirection() {
        viewModelScope.coroutineScope.launch {
            // The sort key, name or CP, stays the same and only the direction flips; for example,
            // CP_ASC becomes CP_DESC.
            val newOption = when (_sortOption.value) {
                StratagemSortOption.NAME_ASC -> StratagemSortOption.NAME_DESC
                StratagemSortOption.NAME_DESC -> StratagemSortOption.NAME_ASC
                StratagemSortOption.CP_ASC -> StratagemSortOption.CP_DESC
                StratagemSortOption.CP_DESC -> StratagemSortOption.CP_ASC
            }
            // setSortOption launches its own coroutine, so the change takes effect after this
            // coroutine has finished.
            setSortOption(newOption)
        }
    }

    fun setShowBoardingActions(show: Boolean) {
        // Same order as setSortOption: update the flow, save the preference, then re-filter with
        // the new value.
        viewModelScope.coroutineScope.launch {
            _showBoardingActions.value = show
            saveBoardingActionsPreference(show)
            applyCurrentFilters()
        }
    }
}
