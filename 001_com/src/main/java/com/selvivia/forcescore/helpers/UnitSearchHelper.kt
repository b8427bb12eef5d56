/*
 * Finds units in a nested tree of subdivisions whose name, custom name, keywords, points cost,
 * categories or rules contain a case-insensitive query, and also filters and sorts flat unit
 * lists. searchUnits walks each top-level subdivision depth first through searchInSubdivision,
 * collecting every hit into one shared results list. checkUnitMatch tries the fields in a fixed
 * order and returns at the first hit. Points syntax is handed to checkPointsMatch from
 * checkSpecialSearchPatterns. The object holds no state between calls.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.SubdivisionInterface

object UnitSearchHelper {

    /**
     * subdivisionPath joins effective names with " > ", such as "Army > Troops"; matchReason stays
     * null when the unit's own name matched.
     */
    data class SearchMatch(
        val unit: GenericUnit,
        val subdivisionPath: String,
        val matchReason: String? = null
    )

    /**
     * Recursively searches through all units in subdivisions and their subdivisions
     * 
     * @param subdivisions List of subdivisions to search through
     * @param query Search query string
     * @param searchCustomNames Whether to search custom names
     * @param searchKeywords Whether to search keywords
     * @return List of SearchMatch objects containing matching units and their locations
     */
    fun searchUnits(
        subdivisions: List<SubdivisionInterface>,
        query: String,
        searchCustomNames: Boolean = true,
        searchKeywords: Boolean = true
    ): List<SearchMatch> {
        /**
         * A blank or whitespace-only query returns nothing rather than matching every unit, since
         * any string contains an empty substring.
         */
        if (query.isBlank()) return emptyList()

        val results = mutableListOf<SearchMatch>()
        /**
         * The query is lowercased once here, and each field is lowercased before comparing, so
         * matching ignores case; it is not trimmed, so surrounding spaces must appear in the
         * field.
         */
        val searchQuery = query.lowercase()

        /**
         * Results follow input order, with each subdivision's own units listed before those of its
         * nested subdivisions.
         */
        subdivisions.forEach { subdivision ->
            searchInSubdivision(
                subdivision = subdivision,
                currentPath = subdivision.effectiveName,
                searchQuery = searchQuery,
                results = results,
                searchCustomNames = searchCustomNames,
                searchKeywords = searchKeywords
            )
        }

        return results
    }

    /**
     * Helper function to recursively search within a subdivision and its sub-subdivisions
     */
    private fun searchInSubdivision(
        subdivision: SubdivisionInterface,
        currentPath: String,
        searchQuery: String,
        results: MutableList<SearchMatch>,
        searchCustomNames: Boolean,
        searchKeywords: Boolean
    ) {
        // Search units in current subdivision
        subdivision.units.forEach { unit ->
            val matchResult = checkUnitMatch(
                unit = unit,
                searchQuery = searchQuery,
                searchCustomNames = searchCustomNames,
                searchKeywords = searchKeywords
            )

            // Each unit is added at most once per place it appears, carrying the first reason that
            // matched.
            if (matchResult.matches) {
                results.add(
                    SearchMatch(
                        unit = unit,
                        subdivisionPath = currentPath,
                        matchReason = matchResult.reason
                    )
                )
            }
        }

        // Recursively search sub-subdivisions
        subdivision.subdivisions.forEach { subSubdivision ->
            val newPath = "$currentPath > ${subSubdivision.effectiveName}"
            // The recursion carries the extended path down, so each nested level adds one " >
            // name" segment.
            searchInSubdivision(
                subdivision = subSubdivision,
                currentPath = newPath,
                searchQuery = searchQuery,
                results = results,
                searchCustomNames = searchCustomNames,
                searchKeywords = searchKeywords
            )
        }
    }

    /**
     * Checks if a unit matches the search criteria
     */
    private fun checkUnitMatch(
        unit: GenericUnit,
        searchQuery: String,
        searchCustomNames: Boolean,
        searchKeywords: Boolean
    ): MatchResult {
        // Check unit name
        if (unit.name.lowercase().contains(searchQuery)) {
            // A plain name hit returns no reason, so callers can tell it apart from the other
            // fields.
            return MatchResult(true, null)
        }

        // Check custom name
        if (searchCustomNames && unit.customName?.lowercase()?.contains(searchQuery) == true) {
            return MatchResult(true, "Custom name: ${unit.customName}")
        }

        // Check keywords
        if (searchKeywords) {
            // Returning from inside forEach exits checkUnitMatch, so only the first matching
            // keyword is reported.
            unit.keywords.forEach { keyword ->
                if (keyword.lowercase().contains(searchQuery)) {
                    return MatchResult(true, "Keyword: $keyword")
                }
            }
        }

        // Check for special search patterns
        return checkSpecialSearchPatterns(unit, searchQuery)
    }

    /**
     * Handles special search patterns like "100pts", ">100", "<=200", etc.,
     * then checks categories and rules
     */
    private fun checkSpecialSearchPatterns(
        unit: GenericUnit,
        searchQuery: String
    ): MatchResult {
        // Check points patterns
        val pointsPattern = Regex("""\d+pts?|[<>]=?\d+""")
        // The regex has to match the whole lowercased query, such as "100pts", "100pt", ">100" or
        // "<=200". If the cost check fails, the same text is still compared against categories and
        // rules.
        if (pointsPattern.matches(searchQuery)) {
            val matchesPoints = checkPointsMatch(unit, searchQuery)
            if (matchesPoints) {
                return MatchResult(true, "Points match")
            }
        }

        // Check categories
        unit.selection.categories?.forEach { category ->
            if (category.name.lowercase().contains(searchQuery)) {
                // Null categories are skipped by the safe call.
                return MatchResult(true, "Category: ${category.name}")
            }
        }

        // Check rules
        unit.rules.forEach { rule ->
            if (rule.name.lowercase().contains(searchQuery)) {
                return MatchResult(true, "Rule: ${rule.name}")
            }
        }

        // Reached only when no field matched.
        return MatchResult(false, null)
    }

    /**
     * Checks if unit's point cost matches the search query
     */
    private fun checkPointsMatch(unit: GenericUnit, searchQuery: String): Boolean {
        // Only a cost named exactly "pts" or "points" counts; a missing one, or a value that is
        // not an integer, such as "100.0", gives false.
        val unitPoints = unit.selection.costs?.find { it.name == "pts" || it.name == "points" }?.value?.toIntOrNull() ?: return false

        return when {
            // Exact points match: "100pts" or "100pt"
            searchQuery.matches(Regex("""\d+pts?""")) -> {
                // Non-digits are stripped: "100pts" becomes 100. Digits too long for Int make
                // toIntOrNull return null, so the result is false.
                val targetPoints = searchQuery.replace(Regex("""[^0-9]"""), "").toIntOrNull()
                targetPoints != null && targetPoints == unitPoints
            }
            // Greater than or equal: ">=100"
            searchQuery.startsWith(">=") -> {
                val targetPoints = searchQuery.substring(2).toIntOrNull()
                targetPoints != null && unitPoints >= targetPoints
            }
            // Less than or equal: "<=100"
            searchQuery.startsWith("<=") -> {
                val targetPoints = searchQuery.substring(2).toIntOrNull()
                targetPoints != null && unitPoints <= targetPoints
            }
            // Greater than: ">100"
            searchQuery.startsWith(">") -> {
                // This branch is tried only after ">=" is ruled out; otherwise ">=100" would parse
                // "=100" and fail. For example, ">150" with a unit at 200 gives true.
                val targetPoints = searchQuery.substring(1).toIntOrNull()
                targetPoints != null && unitPoints > targetPoints
            }
            // Less than: "<100"
            searchQuery.startsWith("<") -> {
                val targetPoints = searchQuery.substring(1).toIntOrNull()
                targetPoints != null && unitPoints < targetPoints
            }
            else -> false
        }
    }

    /**
     * Filters units by category name
     */
    fun filterUnitsByCategory(units: List<GenericUnit>, categoryName: String): List<GenericUnit> {
        // Names must be equal ignoring case, not merely contain the text; a unit with null
        // categories is left out.
        return units.filter { unit ->
            unit.selection.categories?.any { category ->
                category.name.equals(categoryName, ignoreCase = true)
            } ?: false
        }
    }

    /**
     * Filters units by cost range
     */
    fun filterUnitsByCostRange(
        units: List<GenericUnit>,
        costType: String = "pts",
        minCost: Int? = null,
        maxCost: Int? = null
    ): List<GenericUnit> {
        return units.filter { unit ->
            val unitCost = unit.selection.costs?.find {
                // Unlike checkPointsMatch, the cost name is compared ignoring case, and a missing
                // or non-integer cost counts as 0, so such a unit passes a maxCost filter.
                it.name.equals(costType, ignoreCase = true)
            }?.value?.toIntOrNull() ?: 0

            // A null bound means that side is unlimited; with both null every unit passes.
            val minCheck = minCost?.let { unitCost >= it } ?: true
            val maxCheck = maxCost?.let { unitCost <= it } ?: true

            minCheck && maxCheck
        }
    }

    /**
     * Sorts units by different criteria
     */
    fun sortUnits(
        units: List<GenericUnit>,
        sortBy: SortCriteria = SortCriteria.NAME,
        ascending: Boolean = true
    ): List<GenericUnit> {
        val sorted = when (sortBy) {
            // String ordering is case-sensitive, so uppercase names sort before lowercase ones.
            SortCriteria.NAME -> units.sortedBy { it.name }
            SortCriteria.COST -> units.sortedBy {
                // Units without an integer points cost sort as 0, first when ascending.
                it.selection.costs?.find { cost -> cost.name == "pts" || cost.name == "points" }?.value?.toIntOrNull() ?: 0
            }
            SortCriteria.CATEGORY -> units.sortedBy {
                // Units with no categories use "" and sort first when ascending.
                it.selection.categories?.firstOrNull()?.name ?: ""
            }
            SortCriteria.CUSTOM_NAME -> units.sortedBy { it.customName ?: it.name }
        }

        // Descending order reverses the stable ascending sort, so units with equal keys also come
        // out in reverse input order.
        return if (ascending) sorted else sorted.reversed()
    }

    enum class SortCriteria {
        NAME, COST, CATEGORY, CUSTOM_NAME
    }

    private data class MatchResult(
        val matches: Boolean,
        val reason: String?
    )
}
