package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.meta.models.UnitGraphDTO
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the unit-co-occurrence graph:
 *
 *  - Loads the backend co-occurrence graph for one (game system, faction).
 *  - The co-occurrence slider only updates local state — dragging it
 *    doesn't hit the network. Thumbnail images are loaded when the
 *    optional repository is provided.
 */
class UnitGraphViewModel(
    private val repository: MetaRepository,
    private val gameSystemName: String,
    initialFaction: String? = null,
    private val thumbnailRepository: UnitThumbnailRepository? = null,
) : ViewModel() {

    private val _graph = MutableStateFlow<UnitGraphDTO?>(viewModelScope, null)
    @NativeCoroutinesState
    val graph: StateFlow<UnitGraphDTO?> = _graph.asStateFlow()

    private val _selectedFaction = MutableStateFlow(viewModelScope, initialFaction)
    @NativeCoroutinesState
    val selectedFaction: StateFlow<String?> = _selectedFaction.asStateFlow()

    /** Minimum co-occurrence slider value, never negative. */
    private val _minCooccurrence = MutableStateFlow(viewModelScope, 0)
    @NativeCoroutinesState
    val minCooccurrence: StateFlow<Int> = _minCooccurrence.asStateFlow()

    /** Focused unit, or null when none is selected. */
    private val _selectedUnit = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val selectedUnit: StateFlow<String?> = _selectedUnit.asStateFlow()

    /** Search-bar query (not debounced). */
    private val _searchQuery = MutableStateFlow(viewModelScope, "")
    @NativeCoroutinesState
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /** Thumbnail for the focused unit, or null. */
    private val _selectedThumbnail = MutableStateFlow<ByteArray?>(viewModelScope, null)
    @NativeCoroutinesState
    val selectedThumbnail: StateFlow<ByteArray?> = _selectedThumbnail.asStateFlow()

    private val _isLoading = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** Incremented per load so only the newest fetch publishes its result. */
    private var loadGeneration = 0

    private val _errorMessage = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    init {
        // Without an initial faction nothing loads until selectFaction is called.
        if (initialFaction != null) load()
    }

    /** Set the active faction and (re)load its graph. */
    fun selectFaction(faction: String?) {
        // Re-selecting the current faction is a no-op, so it neither clears the focused unit and
        // search nor fetches again.
        if (faction == _selectedFaction.value) return
        _selectedFaction.value = faction
        // Unit, search and graph belong to the previous faction; with the graph null,
        // searchResults and connectionsFor return empty until the new load lands.
        _selectedUnit.value = null
        _searchQuery.value = ""
        _graph.value = null
        // A null faction only clears state and loads nothing.
        faction?.let { load() }
    }

    fun setMinCooccurrence(value: Int) {
        // Negative input clamps to 0, e.g. -3 becomes 0.
        _minCooccurrence.value = value.coerceAtLeast(0)
    }

    fun selectUnit(name: String?) {
        _selectedUnit.value = name
        // Clear at once so the previous unit's image never shows while the new one loads.
        _selectedThumbnail.value = null
        val thumbs = thumbnailRepository ?: return
        val unit = name ?: return
        viewModelScope.coroutineScope.launch {
            // A failed thumbnail fetch is treated as "no thumbnail" and sets no error message.
            val thumb = runCatching { thumbs.getThumbnail(unit, gameSystemName) }.getOrNull()
            // Guard against the user having focused a different unit meanwhile.
            if (_selectedUnit.value == unit) {
                _selectedThumbnail.value = thumb?.thumbnailData
            }
        }
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /** Units whose names match [query], highest armies count first. */
    fun searchResults(query: String, limit: Int = 8): List<String> {
        val q = query.trim()
        // A whitespace-only query trims to empty and matches nothing.
        if (q.isEmpty()) return emptyList()
        val nodes = _graph.value?.nodes ?: return emptyList()
        return nodes
            .filter { it.name.contains(q, ignoreCase = true) }
            .sortedByDescending { it.armiesCount }
            .take(limit)
            .map { it.name }
    }

    /**
     * Reloads the current faction; does nothing when none is selected.
     */
    fun retry() = load()

    /**
     * Other units [unit] appears alongside, with co-occurrence counts, sorted
     * by strength. Empty when no unit is selected.
     */
    fun connectionsFor(unit: String?): List<Pair<String, Int>> {
        unit ?: return emptyList()
        val edges = _graph.value?.edges ?: return emptyList()
        // Edges are undirected: the unit may be either end, and the other end is returned, so edge
        // (A, B, 5) gives ("A", 5) for unit B.
        return edges
            .filter { it.unitA == unit || it.unitB == unit }
            .sortedByDescending { it.cooccurrence }
            .map { e -> (if (e.unitA == unit) e.unitB else e.unitA) to e.cooccurrence }
    }

    private fun load() {
        val faction = _selectedFaction.value ?: return
        val generation = ++loadGeneration
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            val result = runCatching { repository.getLinkAnalysis(gameSystemName, faction) }
            if (generation != loadGeneration) return@launch
            if (_selectedFaction.value != faction) {
                _isLoading.value = false
                return@launch
            }
            _graph.value = result.getOrNull()
            if (result.isFailure) _errorMessage.value = "Couldn't load the unit graph."
            else _minCooccurrence.value = result.getOrNull()?.minCooccurrenceFilter ?: 0
            _isLoading.value = false
            ForcesLog.d("FORCES: Meta: Unit graph for '$faction' — nodes=${_graph.value?.nodes?.size ?: 0}, edges=${_graph.value?.edges?.size ?: 0}")
        }
    }
}
