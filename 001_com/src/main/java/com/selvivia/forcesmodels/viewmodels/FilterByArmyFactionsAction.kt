package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog

/**
 * Filters stratagems by a list of army faction names.
 *
 * For multiple factions, delegates to [StrategemsViewModel.filterByMultipleFactions].
 * For a single faction, resolves it via name matching, falling back
 * to prefix extraction.
 */
class FilterByArmyFactionsAction(
    private val factionNames: List<String>,
    private val detachment: String?,
    private val viewModel: StrategemsViewModel
) {

    operator fun invoke() {
        ForcesLog.d("[StrategemsViewModel] filterByArmyFactions() called")
        ForcesLog.d("[StrategemsViewModel]   factionNames: $factionNames")
        ForcesLog.d("[StrategemsViewModel]   detachment: ${detachment?.let { "'$it'" } ?: "null"}")

        // A one-entry list takes the single-faction path, never the multi-faction one.
        if (factionNames.size > 1) {
            // Multiple factions - use filterByMultipleFactions
            viewModel.filterByMultipleFactions(factionNames, detachment)
        } else if (factionNames.size == 1) {
            // Single faction
            val singleFactionName = factionNames.first()
            ForcesLog.d("[StrategemsViewModel]   Single faction: '$singleFactionName'")

            // Find the matching faction by name
            val faction = viewModel.findFactionByName(singleFactionName)
            ForcesLog.d("[StrategemsViewModel]   findFactionByName result: ${faction?.let { "${it.id} - ${it.name}" } ?: "null"}")

            // Cleared to null when the name does not match; the prefix path below may set it
            // again.
            viewModel._selectedFactionId.value = faction?.id

            // Filter stratagems by the faction ID
            if (faction != null) {
                ForcesLog.d("[StrategemsViewModel]   Calling filterByFactionId with id: '${faction.id}'")
                viewModel.filterByFactionId(faction.id, detachment)
            } else {
                // Faction not found by name - try to find by prefix extraction
                ForcesLog.d("[StrategemsViewModel]   No faction match, trying to extract prefix from: '$singleFactionName'")
                val detectedPrefix = viewModel.extractFactionPrefixFromName(singleFactionName)
                ForcesLog.d("[StrategemsViewModel]   Extracted prefix: ${detectedPrefix?.let { "'$it'" } ?: "null"}")
                // An unmatched name with no prefix shows every stratagem, sorted, while an empty
                // name list shows none.
                if (detectedPrefix != null) {
                    // Found a prefix, find the faction that has this prefix
                    // Look through factions to find one that supports this prefix
                    val matchingFaction = viewModel._factions.value.find { f ->
                        val prefixes = viewModel.getFactionPrefixes(f.id)
                        prefixes.contains(detectedPrefix)
                    }
                    // The first faction in list order whose prefixes include the detected one
                    // wins; otherwise the raw prefix becomes the selection.
                    if (matchingFaction != null) {
                        viewModel._selectedFactionId.value = matchingFaction.id
                    } else {
                        // Keep the detected prefix as the selected faction ID
                        viewModel._selectedFactionId.value = detectedPrefix
                    }
                    // Now filter by this prefix
                    viewModel.filterByFactionPrefix(detectedPrefix, detachment)
                } else {
                    // If no faction found and no prefix detected, show all
                    viewModel._filteredStratagems.value =
                        viewModel.applySorting(viewModel._stratagems.value)
                    viewModel._selectedFactionId.value = null
                }
            }
        } else {
            // No faction names provided
            viewModel._filteredStratagems.value = emptyList()
        }
    }
}
