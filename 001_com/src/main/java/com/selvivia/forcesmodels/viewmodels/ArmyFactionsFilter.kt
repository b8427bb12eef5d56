/*
 * Picks how stratagems are filtered from the number of faction names given. Several names go to
 * filterByMultipleFactions, and none empties the filtered list. A single name is matched to a
 * faction by name first, then to a faction prefix taken from the name. If neither matches, the
 * full sorted list is shown. In the single-name path, _selectedFactionId is updated along with the
 * filter.
 */
package com.selvivia.forcesmodels.viewmodels

 fun StrategemsViewModel.applyArmyFactionsFilter(factionNames: List<String>, detachment: String?) {
    println("[StrategemsViewModel] filterByArmyFactions() called")
    println("[StrategemsViewModel]   factionNames: $factionNames")
    println("[StrategemsViewModel]   detachment: ${detachment?.let { '\u0027' + it + '\u0027' } ?: "null"}")

    when {
        factionNames.size > 1 -> {
            filterByMultipleFactions(factionNames, detachment)
        }
        factionNames.size == 1 -> {
            val singleFactionName = factionNames.first()
            println("[StrategemsViewModel]   Single faction: '$singleFactionName'")

            // Try to find by name first
            val faction = findFactionByName(singleFactionName)
            println("[StrategemsViewModel]   findFactionByName result: ${faction?.let { "${it.id} - ${it.name}" } ?: "null"}")
            // Set to null when the name matches nothing; the prefix branch below may then replace
            // it.
            _selectedFactionId.value = faction?.id

            if (faction != null) {
                println("[StrategemsViewModel]   Calling filterByFactionId with id: '${faction.id}'")
                filterByFactionId(faction.id, detachment)
            } else {
                // Try to extract a faction prefix from the faction name
                println("[StrategemsViewModel]   No faction match, trying to extract prefix from: '$singleFactionName'")
                val factionPrefix = extractFactionPrefixFromName(singleFactionName)
                println("[StrategemsViewModel]   Extracted prefix: " + (factionPrefix?.let { "'" + it + "'" } ?: "null"))

                if (factionPrefix != null) {
                    // Find a faction that uses this prefix
                    val representativeFaction = _factions.value.find { f ->
                        getFactionPrefixes(f.id).contains(factionPrefix)
                    }
                    if (representativeFaction != null) {
                        _selectedFactionId.value = representativeFaction.id
                    } else {
                        // With no faction using the prefix, the prefix string itself is stored as
                        // the selected id.
                        _selectedFactionId.value = factionPrefix
                    }
                    filterByFactionPrefix(factionPrefix, detachment)
                } else {
                    // No name or prefix match: every stratagem is shown, sorted, and the selection
                    // is cleared.
                    _filteredStratagems.value = applySorting(_stratagems.value)
                    _selectedFactionId.value = null
                }
            }
        }
        else -> {
            // An empty name list shows nothing but leaves _selectedFactionId as it was.
            _filteredStratagems.value = emptyList()
        }
    }
}
