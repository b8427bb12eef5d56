/*
 * Keeps the state for a stratagem browser: factions, stratagems and detachments, either read from
 * the local database or downloaded as CSV, plus the search text, faction or detachment selection,
 * sort order and display toggles that decide what reaches filteredStratagems. Public methods
 * launch coroutines on the view model scope that write private MutableStateFlows and then rebuild
 * the filtered list. Every filter path runs the same helpers, matchesSearch, shouldShowStratagem,
 * the core test and applySorting, and applyFilters chooses the path from the current selection.
 * loadData uses stored data when the cache manager reports it fresh and otherwise downloads and
 * imports first. Sort and visibility toggles are read from StratagemsCacheManager at construction
 * and written back on each change.
 */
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
import com.selvivia.forcesmodels.viewmodels.loadGameDatacards11e as loadGameDatacards11eFrom
import com.selvivia.forcesmodels.viewmodels.clearGameDatacards11e as clearGameDatacards11eFrom
import com.selvivia.forcescore.helpers.ForcesLog
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvivia.forcescore.appdatabase.stratagems.Faction
import com.selvivia.forcescore.appdatabase.stratagems.FactionMapping
import com.selvivia.forcescore.appdatabase.stratagems.Stratagem
import com.selvivia.forcesmodels.network.NetworkException
import com.selvivia.forcesmodels.network.CsvType

/**
 * Internal members are shared with the helper classes that are handed this instance, such as the
 * filter actions, HasRoomDataCheck and the progress collectors. Those classes read and write the
 * backing flows directly.
 */
open class StrategemsViewModel : ViewModel() {

    /**
     * The one parser used by the two CSV load methods and by downloadAndPersist. A parser
     * exception there becomes an error message, not a crash.
     */
    internal val csvParser = StratagemsCsvParser()
    /**
     * Closed in onCleared, so no download may be started after the view model is cleared.
     */
    internal val networkService = StrategemsNetworkService()
    /**
     * Closed in onCleared together with the stratagem network service.
     */
    internal val gameDatacardsService = GameDatacardsService()
    internal val gameDatacardsStore = GameDatacardsStore()
    /**
     * Set to skip JSON keys that have no matching property and to accept relaxed syntax.
     */
    internal val gameDatacardsJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    /**
     * Must stay declared above _sortOption and the other preference-backed flows. Kotlin runs
     * property initialisers in declaration order, and those initialisers call cacheManager through
     * the load…Preference helpers.
     */
    internal val cacheManager = StratagemsCacheManager()

    // Current game system
    private var currentGameSystem: GameSystem? = null

    // Multi-detachment filter
    private var multiDetachmentFilter: List<String>? = null

    // Database repository
    internal val repository = StratagemRepository(
        AppDatabaseHolder.database.stratagemDao(),
        AppDatabaseHolder.database.factionDao()
    )

    // State flows
    internal val _factions = MutableStateFlow<List<FactionData>>(viewModelScope, emptyList())
    /**
     * Each public StateFlow is a read-only view of the backing MutableStateFlow just above it. The
     * annotation exposes it to native callers as observable state, and all writes go through the
     * internal or private backing flows.
     */
    @NativeCoroutinesState
    val factions: StateFlow<List<FactionData>> = _factions.asStateFlow()

    /**
     * The full, unfiltered stratagem list. Every filter path starts from this value, and
     * matchesSearch reads _factions to resolve faction names.
     */
    internal val _stratagems = MutableStateFlow<List<StratagemData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val stratagems: StateFlow<List<StratagemData>> = _stratagems.asStateFlow()

    /**
     * Filled in two ways: downloadAndPersist stores the parsed detachments CSV, and loadFromRoom
     * rebuilds it from stored stratagems, replacing what the download set.
     */
    internal val _detachments = MutableStateFlow<List<DetachmentData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val detachments: StateFlow<List<DetachmentData>> = _detachments.asStateFlow()

    /**
     * The list the screen shows. Each filter write passes through applySorting, while the clear
     * methods write empty lists directly.
     */
    internal val _filteredStratagems = MutableStateFlow<List<StratagemData>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val filteredStratagems: StateFlow<List<StratagemData>> = _filteredStratagems.asStateFlow()

    /**
     * True while a factions load or download runs. Each setter that raises it resets it in a
     * finally block or in a collector.
     */
    internal val _isLoadingFactions = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isLoadingFactions: StateFlow<Boolean> = _isLoadingFactions.asStateFlow()

    internal val _isLoadingStratagems = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isLoadingStratagems: StateFlow<Boolean> = _isLoadingStratagems.asStateFlow()

    /**
     * Null means no error. Each load clears it at its start, so a message only describes the
     * latest attempt.
     */
    internal val _errorMessage = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Reflects whether the last factions load produced at least one entry. hasData needs this and
     * hasStratagemsData to both be true.
     */
    internal val _hasFactionsData = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val hasFactionsData: StateFlow<Boolean> = _hasFactionsData.asStateFlow()

    internal val _hasStratagemsData = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val hasStratagemsData: StateFlow<Boolean> = _hasStratagemsData.asStateFlow()

    /**
     * An empty query lets every stratagem through matchesSearch.
     */
    private val _searchQuery = MutableStateFlow(viewModelScope, "")
    @NativeCoroutinesState
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * When set, applyFilters re-runs filterByFactionId with it, taking priority over
     * selectedDetachment.
     */
    internal val _selectedFactionId = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val selectedFactionId: StateFlow<String?> = _selectedFactionId.asStateFlow()

    /**
     * In multi-detachment mode this holds the names joined with ", " for display only. The filter
     * itself reads multiDetachmentFilter.
     */
    internal val _selectedDetachment = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val selectedDetachment: StateFlow<String?> = _selectedDetachment.asStateFlow()

    /**
     * Seeded from the stored sort preference, which falls back to NAME_ASC when the stored name is
     * not a valid option.
     */
    private val _sortOption = MutableStateFlow(viewModelScope, loadSortPreference())
    @NativeCoroutinesState
    val sortOption: StateFlow<StratagemSortOption> = _sortOption.asStateFlow()

    /**
     * Not persisted and always starts true. Changing it triggers no refilter, because grouping
     * happens in getGroupedStratagems.
     */
    private val _groupResults = MutableStateFlow(viewModelScope, true)
    @NativeCoroutinesState
    val groupResults: StateFlow<Boolean> = _groupResults.asStateFlow()

    /**
     * Seeded from the stored preference. When false, shouldShowStratagem drops stratagems whose
     * type contains "Boarding".
     */
    private val _showBoardingActions = MutableStateFlow(viewModelScope, loadBoardingActionsPreference())
    @NativeCoroutinesState
    val showBoardingActions: StateFlow<Boolean> = _showBoardingActions.asStateFlow()

    /**
     * Controls core stratagems, meaning prefix "CORE" or no detachment name, in every filter path.
     */
    internal val _showCore = MutableStateFlow(viewModelScope, loadShowCorePreference())
    @NativeCoroutinesState
    val showCore: StateFlow<Boolean> = _showCore.asStateFlow()

    private val _showChallenger = MutableStateFlow(viewModelScope, loadShowChallengerPreference())
    @NativeCoroutinesState
    val showChallenger: StateFlow<Boolean> = _showChallenger.asStateFlow()

    /**
     * Holds "Never" until a load sets text from the cache manager, and returns to "Never" after
     * either clear of cached or datacard data.
     */
    internal val _lastUpdateTime = MutableStateFlow<String>(viewModelScope, "Never")
    @NativeCoroutinesState
    val lastUpdateTime: StateFlow<String> = _lastUpdateTime.asStateFlow()

    /**
     * True after data came from the local database, and false once a download starts or the cache
     * is cleared.
     */
    internal val _isUsingCache = MutableStateFlow<Boolean>(viewModelScope, false)
    @NativeCoroutinesState
    val isUsingCache: StateFlow<Boolean> = _isUsingCache.asStateFlow()

    /**
     * Parses caller-supplied CSV text into the factions list. An empty result is treated as an
     * error and leaves hasFactionsData false. No refilter runs here, so the stratagem list is not
     * touched.
     */
    fun loadFactionsFromCsv(csvContent: String) {
        viewModelScope.coroutineScope.launch {
            try {
                _isLoadingFactions.value = true
                _errorMessage.value = null

                // Parsing sits inside try so that a parser exception becomes an error message. On
                // failure the previous factions list is kept.
                val parsedFactions = csvParser.parseFactionsCsv(csvContent)
                _factions.value = parsedFactions
                _hasFactionsData.value = parsedFactions.isNotEmpty()

                // The factions list is still replaced with the empty result before this message is
                // set.
                if (parsedFactions.isEmpty()) {
                    _errorMessage.value = "No factions found in CSV data"
                }
            } catch (e: Exception) {
                _errorMessage.value = "Error parsing factions: ${e.message}"
                _hasFactionsData.value = false
            } finally {
                // Runs on success and on failure alike, so the loading indicator never stays on
                // after an exception.
                _isLoadingFactions.value = false
            }
        }
    }

    /**
     * Same flow as loadFactionsFromCsv, for stratagems. The filtered list is rebuilt only when the
     * parse yields entries, so an empty parse leaves the last filtered list on screen.
     */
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

    
    /**
     * Filter stratagems for a specific army's faction.
     * 
     * @param factionName The faction name
     * @param detachment The detachment name to filter by
     */
    fun filterByArmyFaction(factionName: String, detachment: String? = null) {
        // The call returns at once. Filtering happens later inside the launched coroutine, through
        // an action object built with this view model.
        viewModelScope.coroutineScope.launch {
            filterByArmyFactionJob(factionName, detachment)
        }
    }

    /**
     * Filter stratagems for multiple factions.
     * 
     * @param factionNames List of faction names to include
     * @param detachment Optional detachment to filter by (applies to all factions)
     */
    fun filterByArmyFactions(factionNames: List<String>, detachment: String? = null) {
        // Like filterByArmyFaction, but hands the whole list of names to
        // FilterByArmyFactionsAction.
        viewModelScope.coroutineScope.launch {
            filterByArmyFactionsJob(factionNames, detachment)
        }
    }
    
    /**
     * Builds the action object and calls it through its invoke operator, passing this view model
     * as the state it works on.
     */
    private fun filterByArmyFactionJob(factionName: String, detachment: String?) =
        FilterByArmyFactionAction(factionName, detachment, this)()

    /**
     * Same pattern for the multi-faction action.
     */
    private fun filterByArmyFactionsJob(factionNames: List<String>, detachment: String?) =
        FilterByArmyFactionsAction(factionNames, detachment, this)()

    /**
     * Runs synchronously and filters by the union of the prefixes of all named factions. A name
     * that matches no loaded faction falls back to FactionMapping.prefixForName. A name with
     * neither contributes nothing, so an empty or unknown list leaves only core stratagems.
     */
    internal fun filterByMultipleFactions(factionNames: List<String>, detachment: String? = null) {
        // Get all faction prefixes for all factions
        val allFactionPrefixes = factionNames.flatMap { factionName ->
            val faction = findFactionByName(factionName)
            // A name found in the loaded factions list, for example one with id "AE", expands to
            // ["AE", "AEL"] through getFactionPrefixes. If a second name resolves only through
            // FactionMapping to "P", the set becomes {AE, AEL, P}.
            if (faction != null) {
                getFactionPrefixes(faction.id)
            } else {
                // Try to extract prefix from faction name as fallback
                val prefix = extractFactionPrefixFromName(factionName)
                if (prefix != null) listOf(prefix) else emptyList()
            }
        }.toSet()
        
        // Core means prefix "CORE" or an empty detachment name. Core stratagems skip the faction
        // and detachment tests but are dropped outright when showCore is off.
        val filtered = _stratagems.value.filter { stratagem ->
            val isCore = stratagem.factionPrefix == "CORE" || stratagem.detachment.isNullOrEmpty()
            
            // Core stratagems filtering - same logic as filterByFactionPrefix()
            if (isCore && !_showCore.value) return@filter false
            
            // The prefix test is exact and case-sensitive, because it uses Set.contains.
            val matchesFaction = allFactionPrefixes.contains(stratagem.factionPrefix)
            // A null filter accepts any detachment. A stratagem without a detachment also passes
            // here, but it is already core by the test above.
            val matchesDetachment = detachment == null || 
                stratagem.detachment?.let { stratagemDetachment ->
                    normalizeApostrophes(stratagemDetachment).equals(normalizeApostrophes(detachment), ignoreCase = true)
                } ?: true
            
            // Core stratagems bypass faction/detachment filters, but still respect search and shouldShowStratagem
            (isCore || (matchesFaction && matchesDetachment)) &&
                matchesSearch(stratagem) &&
                shouldShowStratagem(stratagem)
        }
        
        // Apply sorting when setting filtered stratagems
        _filteredStratagems.value = applySorting(filtered)
        // Only the faction selection is cleared. selectedDetachment keeps its value, so a later
        // applyFilters may re-run filterByDetachment with it.
        _selectedFactionId.value = null // Don't set a single faction ID when filtering by multiple
    }
    
    /**
     * Stores the faction and detachment selection, then filters inside the launched coroutine.
     * With a detachment given, a non-core stratagem needs both a prefix of the faction and a
     * matching detachment. Example: factionId "AE" with detachment "X" keeps an "AEL" stratagem of
     * detachment "x", since the case is ignored. Most lines here only log diagnostics.
     */
    fun filterByFactionId(factionId: String, detachment: String? = null) {
        viewModelScope.coroutineScope.launch {
            // Clear any multi-detachment filter when setting a single detachment filter
            multiDetachmentFilter = null
            
            // Any multi-detachment list was cleared just above, so later applyFilters calls return
            // to this single-faction path.
            ForcesLog.d("[StrategemsViewModel] filterByFactionId() called")
            ForcesLog.d("[StrategemsViewModel]   factionId: '$factionId'")
            ForcesLog.d("[StrategemsViewModel]   detachment: ${detachment?.let { "'$it'" } ?: "null"}")
            
            // Storing the selection first lets applyFilters re-run this same filter after a
            // search, sort or toggle change.
            _selectedFactionId.value = factionId
            _selectedDetachment.value = detachment
        
        // Get all faction prefixes to look for
        val factionPrefixes = getFactionPrefixes(factionId)
        // The prefix list comes from getFactionPrefixes, which returns the id itself for unlisted
        // ids.
        ForcesLog.d("[StrategemsViewModel]   Faction prefixes: $factionPrefixes")
        
        // Debug: Show unique detachment names that exist in stratagems for this faction
        val uniqueDetachmentsInStratagems = _stratagems.value
            .filter { factionPrefixes.contains(it.factionPrefix) }
            .mapNotNull { it.detachment }
            .distinct()
            .sorted()
        // The detachment names were collected from stratagems whose prefix belongs to this
        // faction, so they are shown in sorted order to compare against the requested name.
        ForcesLog.d("[StrategemsViewModel]   Unique detachment names in stratagems for this faction:")
        uniqueDetachmentsInStratagems.forEach { detName ->
            ForcesLog.d("[StrategemsViewModel]     - '$detName'")
        }
        
        // These counters feed only the summary logs below and do not affect the result.
        var coreCount = 0
        var detachmentMatchCount = 0
        var factionMatchCount = 0
        
        // The counters are updated inside the predicate, so they are only valid after filter has
        // visited every stratagem.
        val filtered = _stratagems.value.filter { stratagem ->
            val isCore = stratagem.factionPrefix == "CORE" || stratagem.detachment.isNullOrEmpty()
            if (isCore) {
                // Counts core stratagems even when showCore is off and they are dropped on the
                // next line.
                coreCount++
            }
            
            // Core stratagems filtering
            if (isCore && !_showCore.value) return@filter false
            
            // If detachment is specified, filter by it
            if (detachment != null) {
                // Normalize apostrophes for comparison
                val normalizedDetachment = normalizeApostrophes(detachment)
                // A non-core stratagem passes only when its faction prefix and its detachment
                // name both match. A null stratagem detachment never equals the filter here.
                val normalizedStratagemDetachment = stratagem.detachment?.let { normalizeApostrophes(it) }
                
                // Log first few comparisons for debugging
                if (detachmentMatchCount + factionMatchCount < 5) {
                    // The guard counts matches so far, not comparisons. In this branch
                    // factionMatchCount stays 0, so every stratagem is logged until five
                    // detachment matches have been counted.
                    ForcesLog.d("[StrategemsViewModel]   Comparing '${stratagem.name}':")
                    ForcesLog.d("[StrategemsViewModel]     Original detachment filter: '$detachment'")
                    ForcesLog.d("[StrategemsViewModel]     Normalized detachment filter: '$normalizedDetachment'")
                    ForcesLog.d("[StrategemsViewModel]     Stratagem detachment: '${stratagem.detachment}'")
                    ForcesLog.d("[StrategemsViewModel]     Normalized stratagem detachment: '$normalizedStratagemDetachment'")
                    ForcesLog.d("[StrategemsViewModel]     Match: ${normalizedStratagemDetachment.equals(normalizedDetachment, ignoreCase = true)}")
                }
                
                // Counted before the prefix check, so the logged count can include stratagems of
                // other factions that share the detachment name.
                val matchesDetachment = normalizedStratagemDetachment.equals(normalizedDetachment, ignoreCase = true)
                if (matchesDetachment) {
                    detachmentMatchCount++
                    ForcesLog.d("[StrategemsViewModel]   Detachment match: '${stratagem.name}' (detachment='${stratagem.detachment}', normalized='$normalizedStratagemDetachment')")
                }
                
                // Core stratagems bypass detachment filter, but still respect search and shouldShowStratagem
                (isCore || (matchesDetachment && factionPrefixes.contains(stratagem.factionPrefix))) && matchesSearch(stratagem) && shouldShowStratagem(stratagem)
            } else {
                // Fall back to faction filtering
                val matchesFaction = factionPrefixes.contains(stratagem.factionPrefix)
                // Only the branch without a detachment counts faction matches.
                if (matchesFaction) {
                    factionMatchCount++
                }
                // Core stratagems bypass faction filter, but still respect search and shouldShowStratagem
                (isCore || matchesFaction) && matchesSearch(stratagem) && shouldShowStratagem(stratagem)
            }
        }
        
        // The summary lists core and match counts before the sorted result is published.
        ForcesLog.d("[StrategemsViewModel]   Filter results:")
        ForcesLog.d("[StrategemsViewModel]     Core stratagems: $coreCount")
        if (detachment != null) {
            ForcesLog.d("[StrategemsViewModel]     Detachment matches: $detachmentMatchCount")
        } else {
            ForcesLog.d("[StrategemsViewModel]     Faction matches: $factionMatchCount")
        }
        // Reports the size after the search and visibility checks have also run.
        ForcesLog.d("[StrategemsViewModel]   Filtered ${filtered.size} stratagems")
            
            // Apply sorting when setting filtered stratagems
            _filteredStratagems.value = applySorting(filtered)
        }
    }
    
    /**
     * Runs synchronously and uses one prefix compared exactly, with no expansion through
     * getFactionPrefixes. Unlike filterByFactionId, it leaves the selection flows unchanged, so
     * applyFilters does not remember this filter.
     */
    internal fun filterByFactionPrefix(prefix: String, detachment: String?) {
        // Logs the prefix and detachment with null shown as the word null.
        ForcesLog.d("[StrategemsViewModel] filterByFactionPrefix() called")
        ForcesLog.d("[StrategemsViewModel]   prefix: '$prefix'")
        ForcesLog.d("[StrategemsViewModel]   detachment: ${detachment?.let { "'$it'" } ?: "null"}")
        
        // Debug: Count matches while filtering
        var coreCount = 0
        // Counts only stratagems whose prefix equals the argument. Core stratagems with other
        // prefixes are tallied separately.
        var prefixMatchCount = 0
        // Incremented only when both the detachment and the prefix match.
        var detachmentMatchCount = 0
        
        // Core stratagems pass regardless of prefix and detachment, subject to showCore, search
        // and shouldShowStratagem.
        val filtered = _stratagems.value.filter { stratagem ->
            val isCore = stratagem.factionPrefix == "CORE" || stratagem.detachment.isNullOrEmpty()
            if (isCore) {
                coreCount++
            }
            
            // Core stratagems filtering
            if (isCore && !_showCore.value) return@filter false
            
            // Case-sensitive: the prefix "sm" does not match stratagems tagged "SM".
            val matchesFaction = stratagem.factionPrefix == prefix
            if (matchesFaction) {
                prefixMatchCount++
            }
            
            // If detachment is specified, filter by it
            val matchesDetachment = if (detachment != null) {
                // Normalize apostrophes for comparison
                val normalizedDetachment = normalizeApostrophes(detachment)
                val normalizedStratagemDetachment = stratagem.detachment?.let { normalizeApostrophes(it) }
                
                // Log first few comparisons for debugging
                if (detachmentMatchCount < 3 && matchesFaction) {
                    // Logs only stratagems of the requested prefix, and only until three
                    // detachment matches have been counted.
                    ForcesLog.d("[StrategemsViewModel]   Checking '${stratagem.name}':")
                    ForcesLog.d("[StrategemsViewModel]     Faction prefix: '${stratagem.factionPrefix}' (matches: $matchesFaction)")
                    ForcesLog.d("[StrategemsViewModel]     Detachment: '${stratagem.detachment}'")
                    ForcesLog.d("[StrategemsViewModel]     Normalized: '$normalizedStratagemDetachment'")
                    ForcesLog.d("[StrategemsViewModel]     Looking for: '$normalizedDetachment'")
                }
                
                // Kotlin's nullable equals returns false for a null stratagem detachment against a
                // non-null filter, so a stratagem without a detachment matches only by being core.
                val match = normalizedStratagemDetachment.equals(normalizedDetachment, ignoreCase = true)
                if (match && matchesFaction) {
                    detachmentMatchCount++
                }
                // The detachment test is computed for every stratagem, but it matters only
                // alongside matchesFaction in the final expression.
                match
            } else {
                // With no detachment filter, the prefix test alone decides for non-core
                // stratagems.
                true // No detachment filter, so all pass
            }
            
            // Core stratagems bypass faction/detachment filters, but still respect search and shouldShowStratagem
            (isCore || (matchesFaction && matchesDetachment)) && matchesSearch(stratagem) && shouldShowStratagem(stratagem)
        }
        
        // Each count is reported once after filtering, and the detachment count only when a
        // detachment was given.
        ForcesLog.d("[StrategemsViewModel]   Filter results:")
        ForcesLog.d("[StrategemsViewModel]     Core stratagems: $coreCount")
        ForcesLog.d("[StrategemsViewModel]     Prefix matches: $prefixMatchCount")
        if (detachment != null) {
            ForcesLog.d("[StrategemsViewModel]     Detachment matches: $detachmentMatchCount")
        }
        // The count is taken before sorting, which does not change it.
        ForcesLog.d("[StrategemsViewModel]   Filtered ${filtered.size} stratagems")
        
        // Apply sorting when setting filtered stratagems
        _filteredStratagems.value = applySorting(filtered)
    }

    /**
     * Stores the query, then re-runs whichever filter path the current selection chooses, so
     * searching never drops the faction or detachment selection.
     */
    fun search(query: String) {
        viewModelScope.coroutineScope.launch {
            _searchQuery.value = query
            applyFilters()
        }
    }

    /**
     * Filters by detachment name alone, across all factions, and clears the faction selection. A
     * null detachment keeps every stratagem that passes search, visibility and the core toggle.
     */
    fun filterByDetachment(detachment: String?) {
        viewModelScope.coroutineScope.launch {
            // Clear multi-detachment filter when setting single detachment
            this@StrategemsViewModel.multiDetachmentFilter = null

            ForcesLog.d("[StrategemsViewModel] filterByDetachment() called")
            // Null is logged as the word null and a name in quotes, so an empty name stays visible
            // in the log.
            ForcesLog.d("[StrategemsViewModel]   detachment: ${if (detachment == null) "null" else "'$detachment'"}")
            // Logs the size of the full list before any filtering.
            ForcesLog.d("[StrategemsViewModel]   Total stratagems available: ${_stratagems.value.size}")

            _selectedFactionId.value = null
            _selectedDetachment.value = detachment

            // Any multi-detachment list was cleared above, so a later applyFilters re-runs this
            // single-detachment path.
            if (detachment != null) {
                // Candidates are core stratagems (factionPrefix == "CORE" or detachment is null/empty)
                // and stratagems matching the selected detachment.
                // Normalize apostrophes in the detachment name before comparing
                val normalizedDetachment = normalizeApostrophes(detachment)
                // Normalising turns typographic quotes into plain ones, so names that differ only
                // in quote style compare equal.
                ForcesLog.d("[StrategemsViewModel]   Normalized detachment: '$normalizedDetachment'")
                // Logs the UTF-16 code of each character, so two names that print alike but differ
                // in some character can be told apart.
                ForcesLog.d("[StrategemsViewModel]   Normalized detachment bytes: ${normalizedDetachment.map { it.code }.joinToString(",")}")

                // Check what unique detachment values exist in the data
                val uniqueDetachments = _stratagems.value.mapNotNull { it.detachment }.distinct().sorted()
                ForcesLog.d("[StrategemsViewModel]   Unique detachment values in all stratagems:")
                // Only the first five names in sorted order are logged, with their normalised form
                // and a match flag.
                uniqueDetachments.take(5).forEach { det ->
                    val normalizedDet = normalizeApostrophes(det)
                    val matches = normalizedDet == normalizedDetachment
                    ForcesLog.d("[StrategemsViewModel]     - '$det' -> normalized: '$normalizedDet' (matches: $matches)")
                    ForcesLog.d("[StrategemsViewModel]       bytes: ${normalizedDet.map { it.code }.joinToString(",")}")
                }
                // Check specifically for Forgefather
                val forgefather = uniqueDetachments.firstOrNull { it.contains("Forgefather") }
                // Same code-level dump for the first detachment name that contains the substring
                // searched for just above.
                if (forgefather != null) {
                    val normalizedDet = normalizeApostrophes(forgefather)
                    val matches = normalizedDet == normalizedDetachment
                    ForcesLog.d("[StrategemsViewModel]   FORGEFATHER FOUND:")
                    ForcesLog.d("[StrategemsViewModel]     - '$forgefather' -> normalized: '$normalizedDet' (matches: $matches)")
                    ForcesLog.d("[StrategemsViewModel]       bytes: ${normalizedDet.map { it.code }.joinToString(",")}")
                    ForcesLog.d("[StrategemsViewModel]       Comparing to: ${normalizedDetachment.map { it.code }.joinToString(",")}")
                }

                // Track filter counts
                var coreCount = 0
                // These counters are for the summary logs only. A stratagem can add to several of
                // them.
                var detachmentMatchCount = 0
                var showCoreFilteredCount = 0
                var searchFilteredCount = 0
                var shouldShowFilteredCount = 0

                // Core stratagems pass without a detachment match, and non-core ones need their
                // normalised detachment to equal the normalised filter, ignoring case.
                val filtered = _stratagems.value.filter { stratagem ->
                    // Core stratagems are identified by factionPrefix == "CORE" or null/empty detachment
                    val isCore = stratagem.factionPrefix == "CORE" ||
                                !stratagem.detachment.isNullOrEmpty() == false

                    // Counted before the showCore check, so this includes core stratagems that are
                    // then dropped.
                    if (isCore) coreCount++

                    // Core stratagems are dropped when the showCore setting is off
                    if (isCore && !_showCore.value) {
                        // A dropped core stratagem skips the search and visibility counters
                        // entirely.
                        showCoreFilteredCount++
                        false
                    } else {
                        // Compare normalized detachment values exactly, ignoring case
                        val normalizedStratagemDetachment = stratagem.detachment?.let { normalizeApostrophes(it) }
                        // normalizedDetachment is never null here, so a stratagem with a null
                        // detachment never matches and passes only as core.
                        val matchesDetachment = normalizedStratagemDetachment.equals(normalizedDetachment, ignoreCase = true)

                        // This match count ignores the faction prefix entirely.
                        if (matchesDetachment) detachmentMatchCount++

                        val passesSearch = matchesSearch(stratagem)
                        // Counted for every stratagem reaching this branch, including ones that
                        // fail the detachment test anyway.
                        if (!passesSearch) searchFilteredCount++

                        val passesShowCheck = shouldShowStratagem(stratagem)
                        // Like the search counter, this counts stratagems whose detachment does
                        // not match as well.
                        if (!passesShowCheck) shouldShowFilteredCount++

                        val result = (isCore || matchesDetachment) && passesSearch && passesShowCheck

                        // Logs every detachment match with each condition, so it is visible why a
                        // matching stratagem was still excluded.
                        if (matchesDetachment) {
                            ForcesLog.d("[StrategemsViewModel]   Matched stratagem: '${stratagem.name}' (detachment='${stratagem.detachment}', normalized='${normalizedStratagemDetachment}', isCore=${isCore}, passesSearch=${passesSearch}, passesShowCheck=${passesShowCheck}, result=${result})")
                        }

                        result
                    }
                }

                ForcesLog.d("[StrategemsViewModel]   Filter results:")
                ForcesLog.d("[StrategemsViewModel]     Core stratagems found: $coreCount")
                ForcesLog.d("[StrategemsViewModel]     Detachment matches found: $detachmentMatchCount")
                ForcesLog.d("[StrategemsViewModel]     Filtered by showCore setting: $showCoreFilteredCount")
                ForcesLog.d("[StrategemsViewModel]     Filtered by search: $searchFilteredCount")
                ForcesLog.d("[StrategemsViewModel]     Filtered by shouldShow check: $shouldShowFilteredCount")
                ForcesLog.d("[StrategemsViewModel]     Final filtered count: ${filtered.size}")

                // Only the sorted list is published. The counters above are discarded.
                _filteredStratagems.value = applySorting(filtered)
            } else {
                // Without a detachment there is no faction or detachment restriction, only search,
                // visibility and the core toggle.
                _filteredStratagems.value = applySorting(_stratagems.value.filter {
                    matchesSearch(it) && shouldShowStratagem(it) && shouldShowCore(it)
                })
            }
        }
    }

    /**
     * Zero or one detachment falls back to the single-detachment methods. Two or more switch to
     * multi-detachment mode. Example: ["A", "B"] sets selectedDetachment to "A, B" and keeps
     * stratagems of either detachment.
     */
    fun filterByArmyFactionsAndDetachments(factionNames: List<String>, detachments: List<String>) {
        // The two calls below each launch their own coroutine, and each sets filteredStratagems
        // when it runs. filterByDetachment also clears the faction selection.
        if (detachments.size <= 1) {
            multiDetachmentFilter = null
            filterByArmyFactions(factionNames)
            // With an empty list only the faction filter runs.
            detachments.firstOrNull()?.let { filterByDetachment(it) }
            return
        }
        // Multiple detachments: filter stratagems by all selected detachments at once
        viewModelScope.coroutineScope.launch {
            // While this list is set, applyFilters routes every refilter to
            // applyMultiDetachmentFilter. Single-detachment calls, faction-id calls and
            // clearFilters reset it.
            multiDetachmentFilter = detachments
            _selectedFactionId.value = null
            _selectedDetachment.value = detachments.joinToString(", ")
            applyMultiDetachmentFilter()
        }
    }

    /**
     * Returns without touching the filtered list when no multi-detachment list is set. Names are
     * normalised and lowercased on both sides, so "Foo’s Bar" in the list matches a stratagem
     * detachment written "FOO'S BAR". No faction restriction applies here.
     */
    internal fun applyMultiDetachmentFilter() {
        val dets = multiDetachmentFilter ?: return
        val detNamesLower = dets.map { normalizeApostrophes(it).lowercase() }.toSet()
        // The core test uses StratagemData.isCoreStratagem rather than the inline prefix and
        // empty-detachment test used by the other filter paths.
        val filtered = _stratagems.value.filter { s ->
            val isCore = s.isCoreStratagem()
            // Core stratagems are dropped when showCore is off, and otherwise skip the detachment
            // test.
            if (isCore && !_showCore.value) return@filter false
            // Lowercasing after normalising matches the lowercased set built above, so the set
            // lookup ignores case.
            val det = s.detachment?.let { normalizeApostrophes(it).lowercase() }
            // A null detachment never matches, even if the list contains an empty name.
            val matchesDet = det != null && detNamesLower.contains(det)
            // A stratagem that is neither core nor in one of the listed detachments stops here.
            if (!isCore && !matchesDet) return@filter false
            matchesSearch(s) &&
            shouldShowStratagem(s)
        }
        // Sorted with the current sort option before being published, like every other filter
        // path.
        _filteredStratagems.value = applySorting(filtered)
    }

    /**
     * Resets selection, search and multi-detachment mode but keeps the sort and visibility
     * toggles. The list then holds every loaded stratagem those toggles allow.
     */
    fun clearFilters() {
        viewModelScope.coroutineScope.launch {
            multiDetachmentFilter = null
            _selectedFactionId.value = null
            _selectedDetachment.value = null
            _searchQuery.value = ""
            // Written directly rather than through applyFilters, because with every selection
            // cleared applyFilters would take this same unrestricted branch.
            _filteredStratagems.value = applySorting(_stratagems.value
                .filter { shouldShowStratagem(it) && shouldShowCore(it) })
        }
    }

    /**
     * Counts over the full loaded list and ignores search, toggles and core status. Example: "AE"
     * counts stratagems prefixed "AE" or "AEL".
     */
    fun getStratagemCount(factionId: String): Int {
        // Resolve the prefixes this faction's stratagems may carry
        val factionPrefixes = getFactionPrefixes(factionId)

        return _stratagems.value.count {
            // Prefix membership is exact and case-sensitive.
            it.factionPrefix in factionPrefixes
        }
    }

    /**
     * Returns detachments whose factionId equals the id or is one of its prefixes. Every available
     * detachment is logged, so the log grows with the list.
     */
    fun getDetachmentsForFaction(factionId: String): List<DetachmentData> {
        ForcesLog.d("[StrategemsViewModel] getDetachmentsForFaction() called")
        ForcesLog.d("[StrategemsViewModel]   Input factionId: '$factionId'")
        // Logs the size of the whole detachment list before matching.
        ForcesLog.d("[StrategemsViewModel]   Total detachments available: ${_detachments.value.size}")

        // Resolve the prefixes this faction's detachments may carry
        val factionPrefixes = getFactionPrefixes(factionId)
        // Logs the prefix list that the match below is checked against.
        ForcesLog.d("[StrategemsViewModel]   Faction prefixes for '$factionId': $factionPrefixes")

        // Log all available detachments with their faction IDs
        _detachments.value.forEachIndexed { index, det ->
            ForcesLog.d("[StrategemsViewModel]   Detachment[$index]: name='${det.name}', factionId='${det.factionId}'")
        }

        // The exact-id test is kept because detachment faction ids can come straight from the CSV
        // and may not be in the prefix list.
        val filtered = _detachments.value.filter {
            val exactMatch = it.factionId == factionId
            val prefixMatch = it.factionId in factionPrefixes
            val matches = exactMatch || prefixMatch
            ForcesLog.d("[StrategemsViewModel]   Checking '${it.name}': factionId='${it.factionId}', exactMatch=$exactMatch, prefixMatch=$prefixMatch, matches=$matches")
            matches
        }

        // Logs the count of detachments that passed, then one line per detachment name.
        ForcesLog.d("[StrategemsViewModel]   Filtered detachments count: ${filtered.size}")
        filtered.forEach { det ->
            ForcesLog.d("[StrategemsViewModel]     - ${det.name}")
        }

        return filtered
    }

    /**
     * Reports true only when both the factions flag and the stratagems flag are set. It reads the
     * flags rather than the list sizes, which are only logged.
     */
    fun hasData(): Boolean {
        val hasFactions = _hasFactionsData.value
        val hasStratadems = _hasStratagemsData.value
        val result = hasFactions && hasStratadems
        ForcesLog.d("[StrategemsViewModel] hasData() -> $result (factions: $hasFactions, stratagems: $hasStratadems)")
        ForcesLog.d("[StrategemsViewModel]   _factions.size: ${_factions.value.size}")
        ForcesLog.d("[StrategemsViewModel]   _stratagems.size: ${_stratagems.value.size}")
        return result
    }

    /**
     * Groups the current filtered list by StratagemData.getGroupName and keeps the sorted order
     * inside each group. Group keys sort ignoring case, with a case-sensitive tie-break, so
     * "Alpha" comes before "alpha" and both before "beta".
     */
    fun getGroupedStratagems(): List<Pair<String, List<StratagemData>>> {
        val grouped = _filteredStratagems.value.groupBy { it.getGroupName() }
        // The tie-break compares the keys with their case kept, so two keys that differ only in
        // case still get a fixed order.
        val sortedKeys = grouped.keys.sortedWith(compareBy<String> { it.lowercase() }.thenBy { it })
        return sortedKeys.mapNotNull { key ->
            val stratagems = grouped[key] ?: emptyList()
            // groupBy never produces empty lists, so every key yields a pair.
            if (stratagems.isNotEmpty()) Pair(key, stratagems) else null
        }
    }

    /**
     * Resets loaded lists, flags, search and faction selection. Detachments, selectedDetachment,
     * multi-detachment mode and lastUpdateTime keep their values.
     */
    fun clearData() {
        viewModelScope.coroutineScope.launch {
            _factions.value = emptyList()
            _stratagems.value = emptyList()
            _filteredStratagems.value = emptyList()
            _hasFactionsData.value = false
            _hasStratagemsData.value = false
            _errorMessage.value = null
            _searchQuery.value = ""
            _selectedFactionId.value = null
        }
    }

    /**
     * Records the system for refreshData. The 11th-edition game system value takes the datacard
     * loader, and every other value, including null, takes the CSV and database loader.
     */
    fun loadData(gameSystem: GameSystem?, forceRefresh: Boolean) {
        currentGameSystem = gameSystem

        when (gameSystem) {
            GameSystem.warhammer40k11thEdition -> loadGameDatacards11e(forceRefresh)
            else -> loadData(forceRefresh)
        }
    }

    /**
     * Load game-specific datacards in the background.
     */
    private fun loadGameDatacards11e(forceRefresh: Boolean = false) {
        // Runs in a coroutine, because the imported datacard loader is a suspend extension on this
        // view model.
        viewModelScope.coroutineScope.launch {
            loadGameDatacards11eBody(forceRefresh)
        }
    }

    /**
     * Forwards to the extension imported under a different name, avoiding a clash with this
     * class's own method name.
     */
    private suspend fun loadGameDatacards11eBody(forceRefresh: Boolean) {
        loadGameDatacards11eFrom(forceRefresh)
    }

    /** Clears the game datacards and resets the loaded data. */
    fun clearGameDatacards11e() {
        // The state flows are reset only after the worker returns. If it throws, the coroutine
        // ends and the lists keep their values.
        viewModelScope.coroutineScope.launch {
            // Offload clearing to the Default dispatcher
            withContext(Dispatchers.Default) {
                clearGameDatacards11eWorker()
            }
            _factions.value = emptyList()
            _stratagems.value = emptyList()
            _detachments.value = emptyList()
            _filteredStratagems.value = emptyList()
            _hasFactionsData.value = false
            _hasStratagemsData.value = false
            _lastUpdateTime.value = "Never"
        }
    }

    /**
     * Forwards to the extension imported under an alias, like the loader above.
     */
    private suspend fun clearGameDatacards11eWorker() {
        clearGameDatacards11eFrom()
    }

    /**
     * Formats elapsed time with integer division. Examples: 59 s gives "Just now", 90 s gives "1
     * minute ago" and 7,200,000 ms gives "2 hours ago". A timestamp in the future makes seconds
     * negative, which also gives "Just now".
     */
    internal fun relativeLastUpdated(timestampMillis: Long?): String {
        if (timestampMillis == null) return "Never"
        val now = Clock.System.now().toEpochMilliseconds()
        val seconds = (now - timestampMillis) / 1000
        return when {
            seconds < 60 -> "Just now"
            seconds < 3600 -> "${seconds / 60} minute${if (seconds / 60 > 1) "s" else ""} ago"
            seconds < 86400 -> "${seconds / 3600} hour${if (seconds / 3600 > 1) "s" else ""} ago"
            else -> "${seconds / 86400} day${if (seconds / 86400 > 1) "s" else ""} ago"
        }
    }

    /**
     * Load both factions and stratagems from cache or API
     * forceRefresh: If true, bypass cache and fetch fresh data from API
     */
    fun loadData(
        forceRefresh: Boolean = false
    ) {
        // Logs the request and the current data flags before the coroutine starts.
        ForcesLog.d("[StrategemsViewModel] loadData() called - forceRefresh: $forceRefresh")
        ForcesLog.d("[StrategemsViewModel]   Current hasFactionsData: ${_hasFactionsData.value}")
        ForcesLog.d("[StrategemsViewModel]   Current hasStratagemsData: ${_hasStratagemsData.value}")

        // Both loading flags stay up for the whole decision, download and read. The finally block
        // below lowers them even when loadFromRoom throws.
        viewModelScope.coroutineScope.launch {
            try {
                _isLoadingFactions.value = true
                _isLoadingStratagems.value = true
                _errorMessage.value = null

                // Fast check to see if we have ANY data in Room - offload to Default dispatcher
                val hasRoomData = withContext(Dispatchers.Default) {
                    // Runs the stored-data check on the Default dispatcher and awaits its Boolean
                    // result.
                    HasRoomDataCheck(this@StrategemsViewModel)()
                }

                // Check if we need to refresh from API
                val isCacheFresh = !cacheManager.needsRefresh()

                // Fresh Room data is used as is; otherwise download from API first
                val canLoadFromRoom = if (!forceRefresh && hasRoomData && isCacheFresh) {
                    // Stored data is used as is only when it exists, the cache is fresh and no
                    // refresh was forced.
                    true
                } else {
                    // In every other case this downloads first. Its result says whether the
                    // database now holds usable rows: true after an import, or after a network
                    // failure when older rows remain.
                    downloadAndPersist()
                }

                // When this is false, no stored data is read and the error and flags set by
                // downloadAndPersist stay as they are.
                if (canLoadFromRoom) {
                    loadFromRoom()
                }

                // Updated after both success and a failed download, from whatever time the cache
                // manager last recorded.
                _lastUpdateTime.value = cacheManager.getTimeSinceLastUpdate()
            } catch (e: Exception) {
                // Reached by exceptions from the check, the freshness test or the database read.
                // Errors caught inside downloadAndPersist never get here.
                _errorMessage.value = "Failed to load data: ${e.message}"
                _hasFactionsData.value = false
                _hasStratagemsData.value = false
            } finally {
                // downloadAndPersist already lowers these flags in its own finally block. This one
                // also covers the database-read path.
                _isLoadingFactions.value = false
                _isLoadingStratagems.value = false
            }
        }
    }

    /**
     * Reads all factions and stratagems, publishes them as view data, derives the detachment list
     * from stratagem detachment names, then refilters.
     */
    private suspend fun loadFromRoom() {
        // Each repository read runs on the Default dispatcher. The two reads run one after the
        // other.
        val roomFactions = withContext(Dispatchers.Default) { repository.getAllFactions() }
        val roomStratagems = withContext(Dispatchers.Default) { repository.getAllStratagems() }

        // Set before publishing, so the flag is already true when the lists update.
        _isUsingCache.value = true

        // Factions must be published before the detachments are derived, because the faction id
        // lookup below reads _factions.value.
        _factions.value = roomFactions.map { it.toFactionData() }
        _stratagems.value = roomStratagems.map { it.toStratagemData() }
        // Each non-blank detachment name becomes one entry whose id and name are that name. Its
        // factionId is the first stratagem prefix that equals a loaded faction id, or else the
        // first stratagem's prefix. Example: prefixes "AEL" and "AE", with only "AE" loaded as a
        // faction, give "AE".
        _detachments.value = roomStratagems
            .filter { !it.detachment.isNullOrBlank() }
            .groupBy { it.detachment!! }
            .map { (detachmentName, stratagems) ->
                // Find the faction ID that matches this detachment
                val factionId = stratagems.firstNotNullOfOrNull { stratagem ->
                    _factions.value.find { f -> f.id == stratagem.factionPrefix }?.id
                } ?: stratagems.first().factionPrefix

                // id and name hold the same detachment name, so two factions using one detachment
                // name share a single entry.
                DetachmentData(
                    id = detachmentName,
                    factionId = factionId,
                    name = detachmentName
                )
            }
            .sortedBy { it.name }

        // Set from the raw database results rather than the mapped lists.
        _hasFactionsData.value = roomFactions.isNotEmpty()
        _hasStratagemsData.value = roomStratagems.isNotEmpty()

        // Apply filters after loading data
        if (roomStratagems.isNotEmpty()) {
            // Skipped when no stratagems were read, so an empty database leaves the previous
            // filtered list in place.
            applyFilters()
        }
    }

    /**
     * Download ALL data and store in Room database
     */
    private suspend fun downloadAndPersist(): Boolean = withContext(Dispatchers.Default) {
        // The whole body runs on the Default dispatcher. It returns true after a full import, true
        // after a network failure if stored stratagems remain, and false otherwise.
        try {
            _isLoadingFactions.value = true
            _isLoadingStratagems.value = true
            _errorMessage.value = null
            _isUsingCache.value = false
            
            // Download all CSV data
            val (factionsCsv, stratagemsCsv, detachmentsCsv) = networkService.downloadAllData()
            
            // Parse all CSV data
            val factions = csvParser.parseFactionsCsv(factionsCsv)
            // A malformed CSV throws here and is reported by the general catch, which returns
            // false.
            val stratagems = csvParser.parseStratagemsCsv(stratagemsCsv)
            // Detachments are not passed to the repository. They live only in _detachments until
            // loadFromRoom rebuilds that list from stored stratagems.
            val detachments = csvParser.parseDetachmentsCsv(detachmentsCsv)
            
            // Convert to Room entities and import to database
            val roomFactions = factions.map { it.toRoomFaction() }
            // Converts to database entities. The cost becomes a string for Stratagem.fromCsvData.
            val roomStratagems = stratagems.map { it.toRoomStratagem() }
            
            // Store all data in Room database
            repository.importFromCsv(roomFactions, roomStratagems)
            
            // Update cache timestamp
            cacheManager.updateLastUpdateTime()
            
            // Update detachment storage
            _detachments.value = detachments
            
            // The timestamp and detachments are updated only after the import call returns, so a
            // failed import leaves the old freshness time.
            true
        } catch (e: NetworkException) {
            // The exception message is used when present, with a fixed fallback text when it is
            // null.
            _errorMessage.value = e.message ?: "Network error occurred"
            
            // Check if we have any data in Room
            val hasData = repository.getStratagemCount() > 0
            // With stored stratagems still present, the error is cleared and loadData goes on to
            // show the older data.
            if (hasData) {
                // Clear error message since we have data
                _errorMessage.value = null
            } else {
                _hasFactionsData.value = false
                _hasStratagemsData.value = false
            }
            
            // This Boolean becomes canLoadFromRoom in loadData.
            hasData
            
        } catch (e: Exception) {
            // Parse and import failures land here. Both data flags go false and nothing is read
            // from the database.
            _errorMessage.value = "Failed to load stratagems: ${e.message}"
            _hasFactionsData.value = false
            _hasStratagemsData.value = false
            false
            
        } finally {
            // Lowers the flags set at the start, whichever way the download ended.
            _isLoadingFactions.value = false
            _isLoadingStratagems.value = false
        }
    }
    
    
    
    /**
     * Convert Room Faction to FactionData
     */
    private fun Faction.toFactionData(): FactionData {
        // Copies id, name and link one-to-one.
        return FactionData(
            id = this.id,
            name = this.name,
            link = this.link
        )
    }
    
    
    
    /**
     * Convert Room Stratagem to StratagemData 
     */
    private fun Stratagem.toStratagemData(): StratagemData {
        // detachmentId is set to null because the stored entity is not read for one here. Other
        // fields copy across one-to-one.
        return StratagemData(
            factionId = this.factionId,
            id = this.id,
            name = this.name,
            type = this.type,
            cpCost = this.cpCost,
            legend = this.legend,
            turn = this.turn,
            phase = this.phase,
            detachment = this.detachment,
            detachmentId = null,
            descriptionHtml = this.descriptionHtml
        )
    }
    
    /**
     * Convert FactionData to Room Faction
     */
    private fun FactionData.toRoomFaction(): Faction {
        // Stores FactionMapping's prefixes for the id, or the id alone when that list is empty.
        // Example: an id with no mapping, "XYZ", stores ["XYZ"].
        return Faction(
            id = this.id,
            name = this.name,
            link = this.link,
            stratagemPrefixes = FactionMapping.getPrefixes(this.id).ifEmpty { listOf(this.id) }
        )
    }
    
    
    /**
     * Convert StratagemData to Room Stratagem
     */
    private fun StratagemData.toRoomStratagem(): Stratagem {
        // cpCost is passed as text through toString, because fromCsvData takes the CSV form.
        return Stratagem.fromCsvData(
            id = this.id,
            factionId = this.factionId,
            name = this.name,
            type = this.type,
            cpCost = this.cpCost.toString(),
            legend = this.legend,
            turn = this.turn, 
            phase = this.phase,
            detachment = this.detachment,
            descriptionHtml = this.descriptionHtml
        )
    }
    
    //Force a refresh of data to Room
    fun refreshData() {
        // Repeats the last loadData call with forceRefresh true. A view model that never received
        // a game system takes the CSV path.
        val gs = currentGameSystem
        if (gs == GameSystem.warhammer40k11thEdition) {
            loadData(gs, true)
        } else {
            loadData(true)
        }
    }

    /**
     * Clears the cache manager's data, then empties the stratagem lists. Factions, detachments and
     * the data flags keep their values.
     */
    fun clearCache() {
        viewModelScope.coroutineScope.launch {
            cacheManager.clearCache()
            // The two list resets run inside a Default dispatcher block. lastUpdateTime and
            // isUsingCache are set after it returns.
            withContext(Dispatchers.Default) {
                _stratagems.value = emptyList()
                _filteredStratagems.value = emptyList()
            }
            _lastUpdateTime.value = "Never"
            _isUsingCache.value = false
        }
    }

    /**
     * Starts the factions download and passes each progress emission to FactionsProgressCollector,
     * which gets this view model to update state.
     */
    fun downloadWithProgress() {
        viewModelScope.coroutineScope.launch {
            _isLoadingFactions.value = true
            _errorMessage.value = null

            // collect suspends until the flow completes, so the coroutine lives as long as the
            // download.
            networkService.downloadWithProgress(CsvType.FACTIONS).collect(FactionsProgressCollector(this@StrategemsViewModel))
        }
    }

    /**
     * The stratagems counterpart of downloadWithProgress, with progress passed to
     * StratagemsProgressCollector.
     */
    internal fun downloadStratagemsWithProgress() {
        viewModelScope.coroutineScope.launch {
            // Unlike the factions download, this leaves any earlier error message in place, and
            // only Completed or Failed clears the loading flag.
            _isLoadingStratagems.value = true

            // Like the factions download, collecting suspends this coroutine until the flow ends.
            networkService.downloadWithProgress(CsvType.STRATAGEMS).collect(StratagemsProgressCollector(this@StrategemsViewModel))
        }
    }

    /**
     * Closes both network services after the base class cleanup.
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
            // Multi-detachment mode overrides any faction or single-detachment selection.
            applyMultiDetachmentFilter()
            return
        }

        // Despite its name, this holds the selected faction id.
        val query = _selectedFactionId.value
        val selectedDetachment = _selectedDetachment.value

        // The faction id wins over the detachment, and with neither there is no restriction. The
        // first two branches launch new coroutines, so applyFilters returns before their list is
        // written. The last branch writes synchronously.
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
        // Sorting is stable, so equal keys keep their input order. Name sorting compares
        // case-sensitively, so "Zeal" sorts before "alpha". The CP options use extractCpValue,
        // which joins every digit, so a display such as "1-2CP" sorts as 12.
        return when (_sortOption.value) {
            StratagemSortOption.NAME_ASC -> stratagems.sortedBy { it.name }
            StratagemSortOption.NAME_DESC -> stratagems.sortedByDescending { it.name }
            StratagemSortOption.CP_ASC -> stratagems.sortedBy { extractCpValue(it.costDisplay()) }
            StratagemSortOption.CP_DESC -> stratagems.sortedByDescending { extractCpValue(it.costDisplay()) }
        }
    }

    // The CP number shown in a cost display such as "2CP"; 0 when it holds no digits
    private fun extractCpValue(costDisplay: String): Int =
        costDisplay.filter { it.isDigit() }.toIntOrNull() ?: 0

    /**
     * Publishes the option, stores its name, then refilters so the list is re-sorted.
     */
    fun setSortOption(option: StratagemSortOption) {
        viewModelScope.coroutineScope.launch {
            _sortOption.value = option
            saveSortPreference(option)
            applyCurrentFilters()
        }
    }

    /**
     * Keeps the sort field and flips only the direction. Example: CP_ASC becomes CP_DESC. The
     * change is applied through setSortOption, which launches a further coroutine.
     */
    fun toggleSortDirection() {
        viewModelScope.coroutineScope.launch {
            val newOption = when (_sortOption.value) {
                StratagemSortOption.NAME_ASC -> StratagemSortOption.NAME_DESC
                StratagemSortOption.NAME_DESC -> StratagemSortOption.NAME_ASC
                StratagemSortOption.CP_ASC -> StratagemSortOption.CP_DESC
                StratagemSortOption.CP_DESC -> StratagemSortOption.CP_ASC
            }
            setSortOption(newOption)
        }
    }

    /**
     * Publishes, persists and refilters, so the stratagems hidden or shown by this toggle update
     * at once.
     */
    fun setShowBoardingActions(show: Boolean) {
        viewModelScope.coroutineScope.launch {
            _showBoardingActions.value = show
            saveBoardingActionsPreference(show)
            applyCurrentFilters()
        }
    }

    /**
     * Set group results preference
     */
    fun setGroupResults(group: Boolean) {
        // Changes only the flag. Grouping is done on request by getGroupedStratagems, so no
        // refilter is needed.
        viewModelScope.coroutineScope.launch {
            _groupResults.value = group
        }
    }

    /**
     * Set whether to show core stratagems
     */
    fun setShowCore(show: Boolean) {
        // Every filter path reads _showCore, so the refilter below applies the new value whichever
        // selection is active.
        viewModelScope.coroutineScope.launch {
            _showCore.value = show
            saveShowCorePreference(show)
            applyCurrentFilters()
        }
    }

    /**
     * Set whether to show Challenger Deck actions
     */
    fun setShowChallenger(show: Boolean) {
        // Same publish, persist and refilter sequence as the other display toggles.
        viewModelScope.coroutineScope.launch {
            _showChallenger.value = show
            saveShowChallengerPreference(show)
            applyCurrentFilters()
        }
    }

    /**
     * Apply current filters to stratagems (called when filter changes)
     */
    private fun applyCurrentFilters() {
        // Toggle and sort setters call this, so refiltering follows the current selection.
        applyFilters()
    }

    /**
     * Check if a stratagem matches the search query (with typographic quotes normalized for comparison).
     */
    internal fun matchesSearch(stratagem: StratagemData): Boolean {
        // An empty query accepts everything. Otherwise the query and each field are lowercased and
        // normalised, and any field containing the query passes. Example: "don’t" matches a
        // description containing "Don't".
        val query = _searchQuery.value
        if (query.isEmpty()) return true

        // Normalize both query and stratagem fields
        val queryLower = query.lowercase()
        // Lowercasing before normalising gives the same result as the reverse, since the replaced
        // quote marks have no case.
        val queryNormalized = normalizeApostrophes(queryLower)

        val nameNormalized = normalizeApostrophes(stratagem.name.lowercase())
        val typeNormalized = normalizeApostrophes(stratagem.type.lowercase())
        val phaseNormalized = normalizeApostrophes(stratagem.phase.lowercase())
        // Searches the plain-text form of the description, so markup in descriptionHtml does not
        // match.
        val descriptionNormalized = normalizeApostrophes(stratagem.getDescriptionPlain().lowercase())

        // Get faction name from faction ID
        val factionName = _factions.value.firstOrNull { it.id == stratagem.factionId }?.name
        // Null when no loaded faction has this factionId. The last test then fails rather than
        // throwing.
        val factionNameNormalized = factionName?.let { normalizeApostrophes(it.lowercase()) }

        // Any one of the five fields containing the query is enough.
        return nameNormalized.contains(queryNormalized) ||
                typeNormalized.contains(queryNormalized) ||
                phaseNormalized.contains(queryNormalized) ||
                descriptionNormalized.contains(queryNormalized) ||
                factionNameNormalized?.contains(queryNormalized) == true
    }

    /**
     * Check if a stratagem should be shown based on current preferences.
     */
    internal fun shouldShowStratagem(stratagem: StratagemData): Boolean {
        // Check Boarding Actions preference
        if (!_showBoardingActions.value) {
            // Matched on the type text alone, ignoring case, so any type containing "boarding" is
            // hidden while the toggle is off.
            val isBoardingAction = stratagem.type.contains("Boarding", ignoreCase = true)
            if (isBoardingAction) return false
        }

        // Check Challenger Deck preference
        if (!_showChallenger.value) {
            // Same substring test for "Challenger", tied to its own toggle.
            val isChallengerAction = stratagem.type.contains("Challenger", ignoreCase = true)
            if (isChallengerAction) return false
        }

        // Reached only when neither hidden category applies.
        return true
    }

    /**
     * Check if a stratagem should be shown based on core filter.
     */
    internal fun shouldShowCore(stratagem: StratagemData): Boolean {
        // Uses the same core test as the inline filters: prefix "CORE" or an empty or null
        // detachment.
        val isCoreStratagem = stratagem.factionPrefix == "CORE" || stratagem.detachment.isNullOrEmpty()
        return !isCoreStratagem || _showCore.value
    }

    /**
     * Helper to find faction by name from already-filtered faction list.
     * Includes debug logging to help diagnose faction matching issues.
     */
    internal fun findFactionByName(name: String): FactionData? {
        // Lowercases the searched name once, and each faction name is lowercased as it is
        // compared.
        val nameLower = name.lowercase()
        // Logs the searched name and at most five loaded factions, with a count of the rest.
        ForcesLog.d("[StrategemsViewModel] findFactionByName searching for: '$name' (lowercase: '$nameLower')")
        ForcesLog.d("[StrategemsViewModel]   Available factions (${_factions.value.size}):")
        _factions.value.take(5).forEach { f ->
            ForcesLog.d("[StrategemsViewModel]     - id='${f.id}', name='${f.name}'")
        }
        if (_factions.value.size > 5) {
            ForcesLog.d("[StrategemsViewModel]     ... and ${_factions.value.size - 5} more")
        }

        // An exact name match wins. Otherwise the first match in list order wins, and a match can
        // be a substring either way round, so "marines" matches a faction named "space marines".
        // An empty name matches the first faction, since every string contains "".
        val match = _factions.value.firstOrNull { it.name.lowercase() == nameLower } ?: _factions.value.firstOrNull { faction ->
            val factionNameLower = faction.name.lowercase()
            val exactMatch = factionNameLower == nameLower
            val containsMatch = factionNameLower.contains(nameLower)
            val reverseMatch = nameLower.contains(factionNameLower)

            // Logs each candidate until firstOrNull stops at the first match.
            if (exactMatch || containsMatch || reverseMatch) {
                ForcesLog.d("[StrategemsViewModel]   Match found: '${faction.name}' (exact=$exactMatch, factionContains=$containsMatch, nameContains=$reverseMatch)")
            }

            exactMatch || containsMatch || reverseMatch
        }

        // A null result makes filterByMultipleFactions fall back to FactionMapping.prefixForName.
        if (match == null) {
            ForcesLog.d("[StrategemsViewModel]   No faction match found")
        }
        return match
    }

    /**
     * Helper to extract faction prefix from name.
     * Delegates to FactionMapping.
     */
    internal fun extractFactionPrefixFromName(name: String): String? {
        // Returns null when FactionMapping has no prefix for the name, and the caller then adds
        // nothing.
        return FactionMapping.prefixForName(name)
    }

    /**
     * Get all faction prefixes for a faction ID.
     */
    internal fun getFactionPrefixes(factionId: String): List<String> {
        // Map hardcoded faction IDs to their prefixes (and related sub-faction prefixes)
        return when (factionId) {
            "AC" -> listOf("AC")
            "AE" -> listOf("AE", "AEL")
            "AM" -> listOf("AM")
            "AS" -> listOf("AS", "SoB")
            "CD" -> listOf("CD")
            "DG" -> listOf("DG")
            "EC" -> listOf("EC")
            "GC" -> listOf("GC")
            "GK" -> listOf("GK")
            "QI" -> listOf("QI", "IK")
            "QT" -> listOf("QT", "CK")
            "SM" -> listOf("SM", "BA", "DA", "SW", "IF", "IH", "RG", "SAL", "UM", "WS", "BT", "DW")
            "TS" -> listOf("TS")
            "WE" -> listOf("WE")
            "AdM" -> listOf("AdM")
            "CSM" -> listOf("CSM", "AL", "BL", "IW", "NL", "WB")
            "DRU" -> listOf("DRU", "DE")
            "LoV" -> listOf("LoV", "LOV")
            "NEC" -> listOf("NEC")
            "ORK" -> listOf("ORK")
            "TAU" -> listOf("TAU")
            "TYR" -> listOf("TYR")
            else -> listOf(factionId) // Fallback: treat the faction ID as the prefix
        }
    }

    // Preference storage — persisted via StratagemsCacheManager
    private fun loadSortPreference(): StratagemSortOption {
        // Runs during construction through the _sortOption initialiser. valueOf throws for a name
        // that is not an option, and any such exception yields NAME_ASC.
        val saved = cacheManager.getSortPreference()
        return try {
            StratagemSortOption.valueOf(saved)
        } catch (e: Exception) {
            StratagemSortOption.NAME_ASC
        }
    }

    /**
     * Stores the enum's name, the exact string valueOf reads back at startup.
     */
    private fun saveSortPreference(option: StratagemSortOption) {
        cacheManager.saveSortPreference(option.name)
    }

    /**
     * The three Boolean toggles each read and write their own stored value in the cache manager,
     * and seed their flows at construction.
     */
    private fun loadBoardingActionsPreference(): Boolean {
        return cacheManager.getBoardingActionsPreference()
    }

    private fun saveBoardingActionsPreference(show: Boolean) {
        cacheManager.saveBoardingActionsPreference(show)
    }

    private fun loadShowCorePreference(): Boolean {
        return cacheManager.getShowCorePreference()
    }

    private fun saveShowCorePreference(show: Boolean) {
        cacheManager.saveShowCorePreference(show)
    }

    private fun loadShowChallengerPreference(): Boolean {
        return cacheManager.getShowChallengerPreference()
    }

    private fun saveShowChallengerPreference(show: Boolean) {
        cacheManager.saveShowChallengerPreference(show)
    }

    /**
     * Normalize apostrophes in text: convert typographic apostrophes (' and ') to regular apostrophes ('),
     * and typographic quotes (" and ") to regular quotes ("), so contractions and quoted terms
     * are matched consistently.
     */
    internal fun normalizeApostrophes(text: String): String {
        return text
            .replace('\u2018', '\'') // Left single quotation mark → apostrophe
            .replace('\u2019', '\'') // Right single quotation mark → apostrophe
            .replace('\u201C', '"')  // Left double quotation mark → double quote
            .replace('\u201D', '"')  // Right double quotation mark → double quote
    }
}
