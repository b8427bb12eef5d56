package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

open class StrategemsViewModel: ViewModel() {
    private val _stratagems = MutableStateFlow<List<StratagemData>>(emptyList())
    private val _filteredStratagems = MutableStateFlow<List<StratagemData>>(emptyList())
    private val _searchQuery = MutableStateFlow("")
    private val _selectedFactionId = MutableStateFlow<String?>(null)
    private val _selectedDetachment = MutableStateFlow<String?>(null)

    /**
     * Detachment names for the multi-detachment filter; cleared by [filterByDetachment].
     */
    private var multiDetachmentFilter: List<String>? = null

    private val _showCore = MutableStateFlow(false)

    fun search(query: String) {
        viewModelScope.coroutineScope.launch {
            // The query is stored before applyFilters runs so the filter sees the new value.
            _searchQuery.value = query
            applyFilters()
        }
    }

    fun filterByDetachment(detachment: String?) {
        // The filter runs in a launched coroutine, so _filteredStratagems updates after this call
        // returns and reads _showCore at that later time.
        viewModelScope.coroutineScope.launch {
            // Clear multi-detachment filter when setting single detachment
            this@StrategemsViewModel.multiDetachmentFilter = null

            ForcesLog.d("[StrategemsViewModel] filterByDetachment() called")
            ForcesLog.d("[StrategemsViewModel]   detachment: ${if (detachment == null) "null" else "'$detachment'"}")
            ForcesLog.d("[StrategemsViewModel]   Total stratagems available: ${_stratagems.value.size}")

            // Choosing a detachment clears any faction selection.
            _selectedFactionId.value = null
            _selectedDetachment.value = detachment

            if (detachment != null) {
                // Candidates are core stratagems (factionPrefix == "CORE" or detachment is null/empty)
                // and stratagems matching the selected detachment.
                // Normalize apostrophes in the detachment name before comparing
                val normalizedDetachment = normalizeApostrophes(detachment)
                ForcesLog.d("[StrategemsViewModel]   Normalized detachment: '$normalizedDetachment'")
                // These are UTF-16 char codes, not encoded bytes.
                ForcesLog.d("[StrategemsViewModel]   Normalized detachment bytes: ${normalizedDetachment.map { it.code }.joinToString(",")}")

                // Check what unique detachment values exist in the data
                val uniqueDetachments = _stratagems.value.mapNotNull { it.detachment }.distinct().sorted()
                ForcesLog.d("[StrategemsViewModel]   Unique detachment values in all stratagems:")
                // Only the first five names in sorted order are logged.
                uniqueDetachments.take(5).forEach { det ->
                    val normalizedDet = normalizeApostrophes(det)
                    // This logged check is case-sensitive, while the filter below ignores case, so
                    // "matches: false" can still appear for a name that the filter accepts.
                    val matches = normalizedDet == normalizedDetachment
                    ForcesLog.d("[StrategemsViewModel]     - '$det' -> normalized: '$normalizedDet' (matches: $matches)")
                    ForcesLog.d("[StrategemsViewModel]       bytes: ${normalizedDet.map { it.code }.joinToString(",")}")
                }
                // Check specifically for Forgefather
                val forgefather = uniqueDetachments.firstOrNull { it.contains("Forgefather") }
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
                var detachmentMatchCount = 0
                var showCoreFilteredCount = 0
                var searchFilteredCount = 0
                var shouldShowFilteredCount = 0

                val filtered = _stratagems.value.filter { stratagem ->
                    // Core stratagems are identified by factionPrefix == "CORE" or null/empty detachment
                    val isCore = stratagem.factionPrefix == "CORE" ||
                                !stratagem.detachment.isNullOrEmpty() == false

                    // This counts every core stratagem, including those the showCore check drops
                    // next, so the logged counts can overlap.
                    if (isCore) coreCount++

                    // Core stratagems are dropped when the showCore setting is off
                    if (isCore && !_showCore.value) {
                        showCoreFilteredCount++
                        false
                    } else {
                        // Compare normalized detachment values exactly, ignoring case
                        val normalizedStratagemDetachment = stratagem.detachment?.let { normalizeApostrophes(it) }
                        // When the stratagem's detachment is null, the nullable equals is true
                        // only if the other side is null too, and normalizedDetachment never is
                        // here, so such stratagems never match.
                        val matchesDetachment = normalizedStratagemDetachment.equals(normalizedDetachment, ignoreCase = true)

                        if (matchesDetachment) detachmentMatchCount++

                        val passesSearch = matchesSearch(stratagem)
                        // Search and show counters only see stratagems that survived the showCore
                        // check.
                        if (!passesSearch) searchFilteredCount++

                        val passesShowCheck = shouldShowStratagem(stratagem)
                        if (!passesShowCheck) shouldShowFilteredCount++

                        val result = (isCore || matchesDetachment) && passesSearch && passesShowCheck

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

                _filteredStratagems.value = applySorting(filtered)
            } else {
                // A null detachment drops the detachment test, and core stratagems are left to
                // shouldShowCore.
                _filteredStratagems.value = applySorting(_stratagems.value.filter {
                    matchesSearch(it) && shouldShowStratagem(it) && shouldShowCore(it)
                })
            }
        }
    }

}
