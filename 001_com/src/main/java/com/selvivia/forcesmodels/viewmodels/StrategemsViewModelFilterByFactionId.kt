package com.selvivia.forcesmodels.viewmodels

import androidx.lifecycle.viewModelScope
import com.selvivia.forcesmodels.stratagems.StratagemData
import kotlinx.coroutines.launch

/**
 * Filters the loaded stratagems by faction ID and optional detachment.
 * If detachment is null, only filters by faction (shows core stratagems + faction stratagems).
 */
@Suppress("SpellCheckingInspection")
fun StrategemsViewModel.filterByFactionId(factionId: String, detachment: String?) {
    viewModelScope.launch {
        println("[StrategemsViewModel] filterByFactionId() called")

        println("[StrategemsViewModel]   factionId: '$factionId'")

        println("[StrategemsViewModel]   detachment: ${detachment?.let { "'$it'" } ?: "null"}")

        // The selection is stored before filtering, so it holds even when no stratagem matches.
        _selectedFactionId.value = factionId
        _selectedDetachment.value = detachment

        // Get all possible faction prefixes for this faction ID
        val factionPrefixes = getFactionPrefixes(factionId)

        println("[StrategemsViewModel]   Faction prefixes: $factionPrefixes")

        // Debug: Show what detachment names exist in stratagems for this faction
        val allForFaction = _stratagems.value.filter { factionPrefixes.contains(it.factionPrefix) }
        val uniqueDetachments = allForFaction.mapNotNull { it.detachment }.distinct().sorted()
        println("[StrategemsViewModel]   Unique detachment names in stratagems for this faction:")
        uniqueDetachments.forEach { det ->
            println("[StrategemsViewModel]     - '$det'")
        }

        // Filter all loaded stratagems
        var coreCount = 0
        var factionMatchCount = 0
        var detachmentMatchCount = 0

        val filtered = _stratagems.value.filter { strat: StratagemData ->
            val isCore = strat.factionPrefix == "CORE" || strat.detachment.isNullOrEmpty()

            // Counted before the show-core check, so the log reports core stratagems even when
            // they end up hidden.
            if (isCore) coreCount++

            // Core stratagems are hidden when core display is off
            if (isCore && !_showCore.value) return@filter false

            // Check faction/detachment match
            val matchesFactionDetachment = if (detachment != null) {
                // When filtering by detachment:
                // Show core stratagems plus those whose detachment matches (ignoring case)

                // Normalize apostrophes for comparison
                val normalizedFilter = normalizeApostrophes(detachment)
                // A null here only comes from a core stratagem, which passes through isCore
                // anyway.
                val normalizedStratDetachment = strat.detachment?.let { normalizeApostrophes(it) }

                // Debug logging until a few matches have been found, to avoid excessive log spam
                if (factionMatchCount + detachmentMatchCount < 5) {
                    println("[StrategemsViewModel]   Comparing '${strat.name}':")
                    println("[StrategemsViewModel]     Original detachment filter: '$detachment'")
                    println("[StrategemsViewModel]     Normalized detachment filter: '$normalizedFilter'")
                    println("[StrategemsViewModel]     Stratagem detachment: '${strat.detachment}'")
                    println("[StrategemsViewModel]     Normalized stratagem detachment: '$normalizedStratDetachment'")
                    println("[StrategemsViewModel]     Match: ${normalizedStratDetachment.equals(normalizedFilter, ignoreCase = true)}")
                }

                val matches = strat.factionPrefix in factionPrefixes && normalizedStratDetachment.equals(normalizedFilter, ignoreCase = true)

                if (matches) {
                    detachmentMatchCount++
                    println("[StrategemsViewModel]   Detachment match: '${strat.name}' (detachment='${strat.detachment}', normalized='$normalizedStratDetachment')")
                }

                // A non-core stratagem passes only when its faction prefix and its detachment
                // name both match.
                isCore || matches
            } else {
                // When no detachment selected: show core + faction stratagems
                val matches = strat.factionPrefix in factionPrefixes
                if (matches) factionMatchCount++
                isCore || matches
            }

            if (!matchesFactionDetachment) return@filter false

            // Apply search filter
            if (!matchesSearch(strat)) return@filter false

            // Apply remaining display filters
            shouldShowStratagem(strat)
        }

        println("[StrategemsViewModel]   Filter results:")

        println("[StrategemsViewModel]     Core stratagems: $coreCount")

        if (detachment != null) {
            println("[StrategemsViewModel]     Detachment matches: $detachmentMatchCount")
        } else {
            println("[StrategemsViewModel]     Faction matches: $factionMatchCount")
        }

        println("[StrategemsViewModel]   Filtered ${filtered.size} stratagems")

        // Sorting runs once on the final list, after the core, faction, search and display checks
        // have all passed.
        _filteredStratagems.value = applySorting(filtered)
    }
}
