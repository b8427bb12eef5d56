package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.stratagems.DetachmentData
import com.selvivia.forcesmodels.stratagems.FactionData
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

open class StrategemsViewModel : ViewModel() {

    /**
     * Reading any lateinit flow before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var _factions: MutableStateFlow<List<FactionData>>
    private lateinit var _stratagems: MutableStateFlow<List<StratagemData>>
    val stratagems: StateFlow<List<StratagemData>>
        get() = _stratagems
    private lateinit var _detachments: MutableStateFlow<List<DetachmentData>>
    val detachments: StateFlow<List<DetachmentData>>
        get() = _detachments

    private lateinit var _selectedFactionId: MutableStateFlow<String?>
    private lateinit var _selectedDetachment: MutableStateFlow<String?>
    private lateinit var _searchQuery: MutableStateFlow<String>
    private lateinit var _filteredStratagems: MutableStateFlow<List<StratagemData>>
    private lateinit var _showCore: MutableStateFlow<Boolean>
    private lateinit var _errorMessage: MutableStateFlow<String?>
    private lateinit var _hasFactionsData: MutableStateFlow<Boolean>
    private lateinit var _hasStratagemsData: MutableStateFlow<Boolean>

    private var currentGameSystem: GameSystem? = null

    // Cross-detachment multi-filter: holds detachment names when user has >1 detachment selected,
    // so stratagems from all of them can be shown simultaneously.
    private var multiDetachmentFilter: List<String>? = null

    /**
     * With zero or one detachment this uses the single-faction path, and an empty list applies
     * only the faction filter. With two or more, the state is updated later inside a coroutine, so
     * it is not set when this returns.
     */
    fun filterByArmyFactionsAndDetachments(factionNames: List<String>, detachments: List<String>) {
        if (detachments.size <= 1) {
            multiDetachmentFilter = null
            filterByArmyFactions(factionNames)
            detachments.firstOrNull()?.let { filterByDetachment(it) }
            return
        }
        // Multiple detachments: filter stratagems by all selected detachments at once
        viewModelScope.coroutineScope.launch {
            multiDetachmentFilter = detachments
            _selectedFactionId.value = null
            // Holds a display string of every selected name, such as "A, B", rather than a single
            // detachment name.
            _selectedDetachment.value = detachments.joinToString(", ")
            applyMultiDetachmentFilter()
        }
    }

    private fun applyMultiDetachmentFilter() {
        val dets = multiDetachmentFilter ?: return
        // Names are compared after normalizing apostrophes and lowercasing, so the match ignores
        // case and apostrophe style. A set keeps each lookup constant-time.
        val detNamesLower = dets.map { normalizeApostrophes(it).lowercase() }.toSet()
        val filtered = _stratagems.value.filter { s ->
            val isCore = s.isCoreStratagem()
            if (isCore && !_showCore.value) return@filter false
            val det = s.detachment?.let { normalizeApostrophes(it).lowercase() }
            val matchesDet = det != null && detNamesLower.contains(det)
            // Core stratagems pass without a detachment match, but only when _showCore is true. A
            // non-core stratagem with a null detachment is always dropped.
            if (!isCore && !matchesDet) return@filter false
            matchesSearch(s) &&
            shouldShowStratagem(s)
        }
        _filteredStratagems.value = applySorting(filtered)
    }

    fun clearFilters() {
        viewModelScope.coroutineScope.launch {
            multiDetachmentFilter = null
            _selectedFactionId.value = null
            _selectedDetachment.value = null
            _searchQuery.value = ""
            _filteredStratagems.value = applySorting(_stratagems.value
                .filter { shouldShowStratagem(it) && shouldShowCore(it) })
        }
    }

    fun getStratagemCount(factionId: String): Int {
        // Resolve the prefixes this faction's stratagems may carry
        val factionPrefixes = getFactionPrefixes(factionId)

        // Counts against the full stratagem list, not the filtered one.
        return _stratagems.value.count {
            it.factionPrefix in factionPrefixes
        }
    }

    fun getDetachmentsForFaction(factionId: String): List<DetachmentData> {
        ForcesLog.d("[StrategemsViewModel] getDetachmentsForFaction() called")
        ForcesLog.d("[StrategemsViewModel]   Input factionId: '$factionId'")
        ForcesLog.d("[StrategemsViewModel]   Total detachments available: ${_detachments.value.size}")

        // Resolve the prefixes this faction's detachments may carry
        val factionPrefixes = getFactionPrefixes(factionId)
        ForcesLog.d("[StrategemsViewModel]   Faction prefixes for '$factionId': $factionPrefixes")

        // Log all available detachments with their faction IDs
        _detachments.value.forEachIndexed { index, det ->
            ForcesLog.d("[StrategemsViewModel]   Detachment[$index]: name='${det.name}', factionId='${det.factionId}'")
        }

        val filtered = _detachments.value.filter {
            // A detachment is kept if its factionId equals the input or equals any resolved
            // prefix.
            val exactMatch = it.factionId == factionId
            val prefixMatch = it.factionId in factionPrefixes
            val matches = exactMatch || prefixMatch
            ForcesLog.d("[StrategemsViewModel]   Checking '${it.name}': factionId='${it.factionId}', exactMatch=$exactMatch, prefixMatch=$prefixMatch, matches=$matches")
            matches
        }

        ForcesLog.d("[StrategemsViewModel]   Filtered detachments count: ${filtered.size}")
        filtered.forEach { det ->
            ForcesLog.d("[StrategemsViewModel]     - ${det.name}")
        }

        return filtered
    }

    fun hasData(): Boolean {
        // Both load flags must be true. The list sizes below are only logged and do not affect the
        // result.
        val hasFactions = _hasFactionsData.value
        val hasStratadems = _hasStratagemsData.value
        val result = hasFactions && hasStratadems
        ForcesLog.d("[StrategemsViewModel] hasData() -> $result (factions: $hasFactions, stratagems: $hasStratadems)")
        ForcesLog.d("[StrategemsViewModel]   _factions.size: ${_factions.value.size}")
        ForcesLog.d("[StrategemsViewModel]   _stratagems.size: ${_stratagems.value.size}")
        return result
    }

    fun getGroupedStratagems(): List<Pair<String, List<StratagemData>>> {
        val grouped = _filteredStratagems.value.groupBy { it.groupName }
        // Keys sort case-insensitively, with case-sensitive order breaking ties. For example,
        // ["beta", "alpha", "Alpha"] becomes ["Alpha", "alpha", "beta"], so the order is
        // deterministic.
        val sortedKeys = grouped.keys.sortedWith(compareBy<String> { it.lowercase() }.thenBy { it })
        return sortedKeys.mapNotNull { key ->
            val stratagems = grouped[key] ?: emptyList()
            if (stratagems.isNotEmpty()) Pair(key, stratagems) else null
        }
    }

    fun clearData() {
        // The reset is launched asynchronously. Once it runs, hasData() returns false.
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

    fun loadData(gameSystem: GameSystem?, forceRefresh: Boolean) {
        // The game system is recorded before dispatching. Only 11th edition loads datacards; every
        // other value, including null, goes to the loadData(forceRefresh) overload.
        currentGameSystem = gameSystem

        when (gameSystem) {
            GameSystem.warhammer40k11thEdition -> loadGameDatacards11e(forceRefresh)
            else -> loadData(forceRefresh)
        }
    }

}
