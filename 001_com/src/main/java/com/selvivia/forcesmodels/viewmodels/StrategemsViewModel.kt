package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.stratagems.StratagemRepository
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cache.GameDatacardsStore
import com.selvivia.forcesmodels.cache.StratagemsCacheManager
import com.selvivia.forcesmodels.network.GameDatacardsService
import com.selvivia.forcesmodels.network.StrategemsNetworkService
import com.selvivia.forcesmodels.stratagems.DetachmentData
import com.selvivia.forcesmodels.stratagems.FactionData
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.selvivia.forcesmodels.stratagems.StratagemsCsvParser
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Each state flow is created on viewModelScope, and the public read-only views are marked for
 * native clients.
 */
open class StrategemsViewModel : ViewModel() {

    private val csvParser = StratagemsCsvParser()
    private val networkService = StrategemsNetworkService()
    private val gameDatacardsService = GameDatacardsService()
    private val gameDatacardsStore = GameDatacardsStore()
    /**
     * Unknown keys in datacard JSON are skipped instead of failing the decode.
     */
    private val gameDatacardsJson = Json {
        ignoreUnknownKeys = true
    }
    private val cacheManager = StratagemsCacheManager()

    // Current game system
    private var currentGameSystem: GameSystem? = null

    // Multi-detachment filter
    private var multiDetachmentFilter: List<String>? = null

    // Database repository
    private val repository = StratagemRepository(
        AppDatabaseHolder.database.stratagemDao(),
        AppDatabaseHolder.database.factionDao()
    )

    // State flows
    private val _factions = MutableStateFlow<List<FactionData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val factions: StateFlow<List<FactionData>> = _factions.asStateFlow()

    private val _stratagems = MutableStateFlow<List<StratagemData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val stratagems: StateFlow<List<StratagemData>> = _stratagems.asStateFlow()

    private val _detachments = MutableStateFlow<List<DetachmentData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val detachments: StateFlow<List<DetachmentData>> = _detachments.asStateFlow()

    private val _filteredStratagems = MutableStateFlow<List<StratagemData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val filteredStratagems: StateFlow<List<StratagemData>> = _filteredStratagems.asStateFlow()

    private val _isLoadingFactions = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isLoadingFactions: StateFlow<Boolean> = _isLoadingFactions.asStateFlow()

    private val _isLoadingStratagems = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isLoadingStratagems: StateFlow<Boolean> = _isLoadingStratagems.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _hasFactionsData = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val hasFactionsData: StateFlow<Boolean> = _hasFactionsData.asStateFlow()

    private val _hasStratagemsData = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val hasStratagemsData: StateFlow<Boolean> = _hasStratagemsData.asStateFlow()

    private val _searchQuery = MutableStateFlow(viewModelScope, "")
    @NativeCoroutinesState
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedFactionId = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val selectedFactionId: StateFlow<String?> = _selectedFactionId.asStateFlow()

    private val _selectedDetachment = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val selectedDetachment: StateFlow<String?> = _selectedDetachment.asStateFlow()

    /**
     * The initial sort comes from a stored preference read while the view model is being
     * constructed, so anything that call relies on must be declared above this line.
     */
    private val _sortOption = MutableStateFlow(viewModelScope, loadSortPreference())
    @NativeCoroutinesState
    val sortOption: StateFlow<StratagemSortOption> = _sortOption.asStateFlow()

    /**
     * Grouping starts on at every construction, unlike the other display toggles, which are loaded
     * from preferences.
     */
    private val _groupResults = MutableStateFlow(viewModelScope, true)
    @NativeCoroutinesState
    val groupResults: StateFlow<Boolean> = _groupResults.asStateFlow()

    private val _showBoardingActions = MutableStateFlow(viewModelScope, loadBoardingActionsPreference())
    @NativeCoroutinesState
    val showBoardingActions: StateFlow<Boolean> = _showBoardingActions.asStateFlow()

    private val _showCore = MutableStateFlow(viewModelScope, loadShowCorePreference())
    @NativeCoroutinesState
    val showCore: StateFlow<Boolean> = _showCore.asStateFlow()

    private val _showChallenger = MutableStateFlow(viewModelScope, loadShowChallengerPreference())
    @NativeCoroutinesState
    val showChallenger: StateFlow<Boolean> = _showChallenger.asStateFlow()

    /**
     * Display text shown until the first recorded update.
     */
    private val _lastUpdateTime = MutableStateFlow<String>(viewModelScope, "Never")
    @NativeCoroutinesState
    val lastUpdateTime: StateFlow<String> = _lastUpdateTime.asStateFlow()

    private val _isUsingCache = MutableStateFlow<Boolean>(viewModelScope, false)
    @NativeCoroutinesState
    val isUsingCache: StateFlow<Boolean> = _isUsingCache.asStateFlow()

    fun loadFactionsFromCsv(csvContent: String) {
        // The job runs in the view model's scope and ends with it; overlapping calls are not
        // serialized, so the last to finish sets the state.
        viewModelScope.coroutineScope.launch {
            try {
                _isLoadingFactions.value = true
                // Both loaders share one error flow, so starting either load clears any message
                // left by the other.
                _errorMessage.value = null

                val parsedFactions = csvParser.parseFactionsCsv(csvContent)
                // Any previous factions are replaced even when the parse returns nothing, so an
                // empty CSV clears the list.
                _factions.value = parsedFactions
                _hasFactionsData.value = parsedFactions.isNotEmpty()

                if (parsedFactions.isEmpty()) {
                    _errorMessage.value = "No factions found in CSV data"
                }
            } catch (e: Exception) {
                // After a parse failure the previous factions stay in the flow, but
                // hasFactionsData is set to false, so callers should check the flag rather than
                // the list.
                _errorMessage.value = "Error parsing factions: ${e.message}"
                _hasFactionsData.value = false
            } finally {
                // Runs on success and failure alike, so the loading flag never stays set after an
                // exception.
                _isLoadingFactions.value = false
            }
        }
    }

    fun loadStratagemsFromCsv(csvContent: String) {
        viewModelScope.coroutineScope.launch {
            try {
                _isLoadingStratagems.value = true
                _errorMessage.value = null

                val parsedStratagems = csvParser.parseStratagemsCsv(csvContent)
                _stratagems.value = parsedStratagems
                _hasStratagemsData.value = parsedStratagems.isNotEmpty()

                if (parsedStratagems.isEmpty()) {
                    _errorMessage.value = "No stratagems found in CSV data"
                } else {
                    // Refresh the filtered list with the new data
                    applyFilters()
                }

            } catch (e: Exception) {
                _errorMessage.value = "Error parsing stratagems: ${e.message}"
                _hasStratagemsData.value = false
            } finally {
                _isLoadingStratagems.value = false
            }
        }
    }

}
