/*
 * Narrows the view model's stratagem list to one detachment plus core stratagems, then sorts the
 * result and publishes it to the filtered-stratagem state. Choosing a detachment clears the
 * selected faction id and stores the detachment. With a detachment, names are compared after
 * normalizeApostrophes and ignoring case, and every kept stratagem must also pass matchesSearch
 * and shouldShowStratagem. Counters record why items drop out and are printed as diagnostics. With
 * a null detachment, stratagems are filtered only by search, shouldShowStratagem and
 * shouldShowCore.
 */
package com.selvivia.forcesmodels.viewmodels

internal fun StrategemsViewModel.filterByDetachmentBody(detachment: String?) {
    println("[StrategemsViewModel] filterByDetachment() called")
    println("[StrategemsViewModel]   detachment: ${detachment?.let { "'$it'" } ?: "null"}")
    println("[StrategemsViewModel]   Total stratagems available: ${_stratagems.value.size}")
    // The faction selection is cleared before the detachment is stored, so the detachment becomes
    // the active filter.
    _selectedFactionId.value = null
    _selectedDetachment.value = detachment
    if (detachment != null) {
        // Normalize the detachment name for comparison
        val normalizedDetachment = normalizeApostrophes(detachment)
        println("[StrategemsViewModel]   Normalized detachment: '$normalizedDetachment'")
        println("[StrategemsViewModel]   Normalized detachment bytes: ${normalizedDetachment.map { it.code }.joinToString(",")}")
        
        // Debug: Check what detachment values exist in stratagems
        val uniqueDetachments = _stratagems.value.mapNotNull { it.detachment }.distinct().sorted()
        println("[StrategemsViewModel]   Unique detachment values in all stratagems:")
        uniqueDetachments.take(5).forEach { det ->
            val normalizedDet = normalizeApostrophes(det)
            val matches = normalizedDet == normalizedDetachment
            println("[StrategemsViewModel]     - '$det' -> normalized: '$normalizedDet' (matches: $matches)")
            println("[StrategemsViewModel]       bytes: ${normalizedDet.map { it.code }.joinToString(",")}")
        }
        
        // Also check specifically for Forgefather
        val forgefather = uniqueDetachments.find { it.contains("Forgefather") }
        if (forgefather != null) {
            val normalizedDet = normalizeApostrophes(forgefather)
            val matches = normalizedDet == normalizedDetachment
            println("[StrategemsViewModel]   FORGEFATHER FOUND:")
            println("[StrategemsViewModel]     - '$forgefather' -> normalized: '$normalizedDet' (matches: $matches)")
            println("[StrategemsViewModel]       bytes: ${normalizedDet.map { it.code }.joinToString(",")}")
            println("[StrategemsViewModel]       Comparing to: ${normalizedDetachment.map { it.code }.joinToString(",")}")
        }
        
        // Filter by detachment and core stratagems (apply search text filter too)
        var coreCount = 0
        var detachmentMatchCount = 0
        var showCoreFilteredCount = 0
        var searchFilteredCount = 0
        var shouldShowFilteredCount = 0
        
        // The counters are updated inside the filter lambda and only feed the log lines after it.
        val filtered = _stratagems.value.filter { stratagem ->
            // Core if marked CORE or without a detachment
            val isCore = stratagem.factionPrefix == "CORE" || stratagem.detachment.isNullOrEmpty()
            if (isCore) coreCount++
            
            // Apply showCore filter - if showCore is false, exclude core stratagems
            if (!isCore || _showCore.value) {
                // Normalize the stratagem's detachment for comparison
                val normalizedStratagemDetachment = stratagem.detachment?.let { normalizeApostrophes(it) }
                // A null stratagem detachment stays null and never equals the non-null normalized
                // name, so it never matches. "Foo" and "foo" do match.
                val matchesDetachment = normalizedStratagemDetachment.equals(normalizedDetachment, ignoreCase = true)
                
                if (matchesDetachment) {
                    detachmentMatchCount++
                }
                
                // Apply search text filter
                val passesSearch = matchesSearch(stratagem)
                if (!passesSearch) {
                    searchFilteredCount++
                }
                
                // Apply shouldShowStratagem filter
                val passesShowCheck = shouldShowStratagem(stratagem)
                if (!passesShowCheck) {
                    shouldShowFilteredCount++
                }
                
                // Example: a core stratagem with showCore on that passes search and the show check
                // is kept even from another detachment. A non-core stratagem from a different
                // detachment is dropped.
                val result = (isCore || matchesDetachment) && passesSearch && passesShowCheck
                
                if (matchesDetachment) {
                    println("[StrategemsViewModel]   Matched stratagem: '${stratagem.name}' " +
                        "(detachment='${stratagem.detachment}', normalized='$normalizedStratagemDetachment', " +
                        "isCore=$isCore, passesSearch=$passesSearch, passesShowCheck=$passesShowCheck, result=$result)")
                }
                
                result
            } else {
                showCoreFilteredCount++
                false
            }
        }
        
        println("[StrategemsViewModel]   Filter results:")
        println("[StrategemsViewModel]     Core stratagems found: $coreCount")
        println("[StrategemsViewModel]     Detachment matches found: $detachmentMatchCount")
        println("[StrategemsViewModel]     Filtered by showCore setting: $showCoreFilteredCount")
        println("[StrategemsViewModel]     Filtered by search: $searchFilteredCount")
        println("[StrategemsViewModel]     Filtered by shouldShow check: $shouldShowFilteredCount")
        println("[StrategemsViewModel]     Final filtered count: ${filtered.size}")
        
        // Sorting runs on the already filtered list, so applySorting sets the order that is
        // published.
        _filteredStratagems.value = applySorting(filtered)
    } else {
        // If detachment is null, also apply search text filter
        val filtered = _stratagems.value.filter { stratagem ->
            matchesSearch(stratagem) && shouldShowStratagem(stratagem) && shouldShowCore(stratagem)
        }
        _filteredStratagems.value = applySorting(filtered)
    }
}
