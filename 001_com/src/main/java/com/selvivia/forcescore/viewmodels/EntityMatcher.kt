package com.selvivia.forcescore.viewmodels

object EntityMatcher {
    /**
     * Find all available units matching a force entry name (trimmed, case-insensitive):
     * 1. Unit name match — AvailableUnit.selectionEntry.name contains the name
     * 2. Category name/link match — AvailableUnit.categoryName or any of categoryLinks contains the name
     *
     * Returns all matching units, or an empty list for a blank name.
     */
    fun findMatchingAvailableUnits(
        entityName: String,
        availableUnits: List<AvailableUnit>
    ): List<AvailableUnit> {
        // Matching is a substring test, so "hero" also matches "Heroes".
        val searchName = entityName.trim().lowercase()
        // Without this check a blank name would match every unit, since any string contains the
        // empty string.
        return if (searchName.isEmpty()) emptyList()
        else availableUnits.filter { unit ->
            unit.selectionEntry.name.lowercase().contains(searchName) ||
            unit.categoryName.lowercase().contains(searchName) ||
            (unit.selectionEntry.categoryLinks?.any { catLink ->
                catLink.name?.lowercase()?.contains(searchName) == true
            } ?: false)
        }
    }
}
