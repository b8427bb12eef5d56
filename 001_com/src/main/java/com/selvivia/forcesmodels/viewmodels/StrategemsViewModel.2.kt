package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the full stratagem list and a derived filtered list. Each filter method rebuilds the
 * filtered list from the full list and stores it sorted.
 */
open class StrategemsViewModel : ViewModel() {
    /**
     * Cleared by filterByFactionId whenever a single-detachment filter is set.
     */
    private var multiDetachmentFilter: List<String>? = null
    private val _stratagems = MutableStateFlow<List<StratagemData>>(emptyList())
    private val _filteredStratagems = MutableStateFlow<List<StratagemData>>(emptyList())
    private val _selectedFactionId = MutableStateFlow<String?>(null)
    private val _selectedDetachment = MutableStateFlow<String?>(null)
    private val _showCore = MutableStateFlow(true)

    
    /**
     * Filter stratagems for a specific army's faction.
     * 
     * @param factionName The faction name
     * @param detachment The detachment name to filter by
     */
    fun filterByArmyFaction(factionName: String, detachment: String? = null) {
        // Returns at once, and the filtered list is published later from the view-model scope.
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
        viewModelScope.coroutineScope.launch {
            filterByArmyFactionsJob(factionNames, detachment)
        }
    }
    
    /**
     * Factions found by name contribute all their prefixes. Unresolved names fall back to a prefix
     * parsed from the name, and names yielding neither add nothing. If no prefix is found at all,
     * only core stratagems can pass.
     */
    private fun filterByMultipleFactions(factionNames: List<String>, detachment: String? = null) {
        // Get all faction prefixes for all factions
        val allFactionPrefixes = factionNames.flatMap { factionName ->
            val faction = findFactionByName(factionName)
            if (faction != null) {
                getFactionPrefixes(faction.id)
            } else {
                // Try to extract prefix from faction name as fallback
                val prefix = extractFactionPrefixFromName(factionName)
                if (prefix != null) listOf(prefix) else emptyList()
            }
        }.toSet()
        
        // A stratagem counts as core when its prefix is "CORE" or it has no detachment. Core
        // entries skip the faction and detachment checks, but are dropped entirely while core
        // display is off.
        val filtered = _stratagems.value.filter { stratagem ->
            val isCore = stratagem.factionPrefix == "CORE" || stratagem.detachment.isNullOrEmpty()
            
            // Core stratagems filtering - same logic as filterByFactionPrefix()
            if (isCore && !_showCore.value) return@filter false
            
            val matchesFaction = allFactionPrefixes.contains(stratagem.factionPrefix)
            // A stratagem with no detachment passes this check, though such stratagems are already
            // treated as core. The comparison ignores case and apostrophe style.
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
        // Cleared because the result no longer belongs to a single faction.
        _selectedFactionId.value = null // Don't set a single faction ID when filtering by multiple
    }
    
    fun filterByFactionId(factionId: String, detachment: String? = null) {
        // All state changes and filtering below run inside this coroutine, so the selected faction
        // and detachment update before the filtered list does.
        viewModelScope.coroutineScope.launch {
            // Clear any multi-detachment filter when setting a single detachment filter
            multiDetachmentFilter = null
            
            ForcesLog.d("[StrategemsViewModel] filterByFactionId() called")
            ForcesLog.d("[StrategemsViewModel]   factionId: '$factionId'")
            ForcesLog.d("[StrategemsViewModel]   detachment: ${detachment?.let { "'$it'" } ?: "null"}")
            
            _selectedFactionId.value = factionId
            _selectedDetachment.value = detachment
        
        // Get all faction prefixes to look for
        val factionPrefixes = getFactionPrefixes(factionId)
        ForcesLog.d("[StrategemsViewModel]   Faction prefixes: $factionPrefixes")
        
        // Debug: Show unique detachment names that exist in stratagems for this faction
        val uniqueDetachmentsInStratagems = _stratagems.value
            .filter { factionPrefixes.contains(it.factionPrefix) }
            .mapNotNull { it.detachment }
            .distinct()
            .sorted()
        ForcesLog.d("[StrategemsViewModel]   Unique detachment names in stratagems for this faction:")
        uniqueDetachmentsInStratagems.forEach { detName ->
            ForcesLog.d("[StrategemsViewModel]     - '$detName'")
        }
        
        // These are diagnostic counters only. They are mutated from inside the filter lambda and
        // do not affect the result.
        var coreCount = 0
        var detachmentMatchCount = 0
        var factionMatchCount = 0
        
        val filtered = _stratagems.value.filter { stratagem ->
            val isCore = stratagem.factionPrefix == "CORE" || stratagem.detachment.isNullOrEmpty()
            // Counted before the core-visibility check, so hidden core stratagems are still
            // included in this count.
            if (isCore) {
                coreCount++
            }
            
            // Core stratagems filtering
            if (isCore && !_showCore.value) return@filter false
            
            // If detachment is specified, filter by it
            if (detachment != null) {
                // Normalize apostrophes for comparison
                val normalizedDetachment = normalizeApostrophes(detachment)
                // With a detachment given, faction prefixes are not checked, so any stratagem
                // whose detachment name matches passes whatever its faction. A null stratagem
                // detachment never equals the filter here.
                val normalizedStratagemDetachment = stratagem.detachment?.let { normalizeApostrophes(it) }
                
                // Log first few comparisons for debugging
                if (detachmentMatchCount + factionMatchCount < 5) {
                    // In this branch only detachmentMatchCount grows, so comparisons keep being
                    // logged until five detachment matches have been seen, not just for the first
                    // five stratagems.
                    ForcesLog.d("[StrategemsViewModel]   Comparing '${stratagem.name}':")
                    ForcesLog.d("[StrategemsViewModel]     Original detachment filter: '$detachment'")
                    ForcesLog.d("[StrategemsViewModel]     Normalized detachment filter: '$normalizedDetachment'")
                    ForcesLog.d("[StrategemsViewModel]     Stratagem detachment: '${stratagem.detachment}'")
                    ForcesLog.d("[StrategemsViewModel]     Normalized stratagem detachment: '$normalizedStratagemDetachment'")
                    ForcesLog.d("[StrategemsViewModel]     Match: ${normalizedStratagemDetachment.equals(normalizedDetachment, ignoreCase = true)}")
                }
                
                val matchesDetachment = normalizedStratagemDetachment.equals(normalizedDetachment, ignoreCase = true)
                if (matchesDetachment) {
                    detachmentMatchCount++
                    ForcesLog.d("[StrategemsViewModel]   Detachment match: '${stratagem.name}' (detachment='${stratagem.detachment}', normalized='$normalizedStratagemDetachment')")
                }
                
                // Core stratagems bypass detachment filter, but still respect search and shouldShowStratagem
                (isCore || matchesDetachment) && matchesSearch(stratagem) && shouldShowStratagem(stratagem)
            } else {
                // Fall back to faction filtering
                val matchesFaction = factionPrefixes.contains(stratagem.factionPrefix)
                // Without a detachment, any stratagem carrying one of the faction's prefixes
                // passes.
                if (matchesFaction) {
                    factionMatchCount++
                }
                // Core stratagems bypass faction filter, but still respect search and shouldShowStratagem
                (isCore || matchesFaction) && matchesSearch(stratagem) && shouldShowStratagem(stratagem)
            }
        }
        
        ForcesLog.d("[StrategemsViewModel]   Filter results:")
        ForcesLog.d("[StrategemsViewModel]     Core stratagems: $coreCount")
        if (detachment != null) {
            ForcesLog.d("[StrategemsViewModel]     Detachment matches: $detachmentMatchCount")
        } else {
            ForcesLog.d("[StrategemsViewModel]     Faction matches: $factionMatchCount")
        }
        ForcesLog.d("[StrategemsViewModel]   Filtered ${filtered.size} stratagems")
            
            // Apply sorting when setting filtered stratagems
            _filteredStratagems.value = applySorting(filtered)
        }
    }
    
    private fun filterByFactionPrefix(prefix: String, detachment: String?) {
        ForcesLog.d("[StrategemsViewModel] filterByFactionPrefix() called")
        ForcesLog.d("[StrategemsViewModel]   prefix: '$prefix'")
        ForcesLog.d("[StrategemsViewModel]   detachment: ${detachment?.let { "'$it'" } ?: "null"}")
        
        // Debug: Count matches while filtering
        var coreCount = 0
        var prefixMatchCount = 0
        var detachmentMatchCount = 0
        
        val filtered = _stratagems.value.filter { stratagem ->
            val isCore = stratagem.factionPrefix == "CORE" || stratagem.detachment.isNullOrEmpty()
            if (isCore) {
                coreCount++
            }
            
            // Core stratagems filtering
            if (isCore && !_showCore.value) return@filter false
            
            // This is an exact, case-sensitive prefix match, unlike the case-insensitive
            // detachment comparison.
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
                    // Logged only for stratagems with this prefix, until three of them have
                    // matched the detachment.
                    ForcesLog.d("[StrategemsViewModel]   Checking '${stratagem.name}':")
                    ForcesLog.d("[StrategemsViewModel]     Faction prefix: '${stratagem.factionPrefix}' (matches: $matchesFaction)")
                    ForcesLog.d("[StrategemsViewModel]     Detachment: '${stratagem.detachment}'")
                    ForcesLog.d("[StrategemsViewModel]     Normalized: '$normalizedStratagemDetachment'")
                    ForcesLog.d("[StrategemsViewModel]     Looking for: '$normalizedDetachment'")
                }
                
                val match = normalizedStratagemDetachment.equals(normalizedDetachment, ignoreCase = true)
                // Counts only stratagems matching both prefix and detachment. A detachment match
                // under another prefix is not counted, though it is still compared.
                if (match && matchesFaction) {
                    detachmentMatchCount++
                }
                match
            } else {
                true // No detachment filter, so all pass
            }
            
            // Core stratagems bypass faction/detachment filters, but still respect search and shouldShowStratagem
            (isCore || (matchesFaction && matchesDetachment)) && matchesSearch(stratagem) && shouldShowStratagem(stratagem)
        }
        
        ForcesLog.d("[StrategemsViewModel]   Filter results:")
        ForcesLog.d("[StrategemsViewModel]     Core stratagems: $coreCount")
        ForcesLog.d("[StrategemsViewModel]     Prefix matches: $prefixMatchCount")
        if (detachment != null) {
            ForcesLog.d("[StrategemsViewModel]     Detachment matches: $detachmentMatchCount")
        }
        ForcesLog.d("[StrategemsViewModel]   Filtered ${filtered.size} stratagems")
        
        // Apply sorting when setting filtered stratagems
        _filteredStratagems.value = applySorting(filtered)
    }
    
}
