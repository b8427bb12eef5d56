package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.forcesmodels.GenericUnit

/**
 * Keywords merged across several units.
 *
 * Rather than a single union, the keywords are grouped by which units carry them: keywords shared
 * by every unit form one untitled group, while keywords held by only some units are listed once,
 * attributed to those units by name.
 *
 * Keywords are compared as plain strings, so two keywords only merge when their text is equal.
 */
object MergedKeywords {

    /** A set of [keywords] shared by the units named in [title]; null means every unit. */
    data class KeywordGroup(val title: String?, val keywords: List<String>)

    private const val FACTION_PREFIX = "Faction:"

    /** The user-facing name a unit is identified by within a group, preferring any custom name. */
    private fun displayName(unit: GenericUnit): String = unit.customName ?: unit.name

    fun groupedKeywords(units: List<GenericUnit>): List<KeywordGroup> =
        group(units) { it.filter { keyword -> !keyword.contains(FACTION_PREFIX) }.map(String::trim) }

    fun groupedFactionKeywords(units: List<GenericUnit>): List<KeywordGroup> =
        group(units) { it.filter { keyword -> keyword.contains(FACTION_PREFIX) }.map { keyword -> keyword.replace(FACTION_PREFIX, "").trim() } }

    private fun group(
        units: List<GenericUnit>,
        selectKeywords: (List<String>) -> List<String>
    ): List<KeywordGroup> {
        // With no units there are no groups.
        if (units.isEmpty()) return emptyList()

        val names = units.map(::displayName)

        // For each keyword, the indices of the units carrying it, in unit order.
        val indicesByKeyword = LinkedHashMap<String, MutableList<Int>>()
        units.forEachIndexed { index, unit ->
            selectKeywords(unit.keywords)
                .filter { it.isNotEmpty() }
                .forEach { keyword ->
                    val holders = indicesByKeyword.getOrPut(keyword) { mutableListOf() }
                    // A unit listing the same keyword twice is counted once, so each holder list
                    // holds distinct indices.
                    if (index !in holders) holders.add(index)
                }
        }

        // Keywords sharing the same holder set form one group.
        val byHolders = LinkedHashMap<List<Int>, MutableList<String>>()
        for ((keyword, holders) in indicesByKeyword) {
            // Lists compare by content, so keywords with the same holders share one key; sorted()
            // makes a new list rather than keying on the mutable one.
            byHolders.getOrPut(holders.sorted()) { mutableListOf() }.add(keyword)
        }

        // Universal keywords first (every unit), then partial ones in a stable order.
        return byHolders.entries
            .sortedWith(
                compareByDescending<MutableMap.MutableEntry<List<Int>, MutableList<String>>> { it.key.size == units.size }
                    .thenBy { it.key.firstOrNull() ?: Int.MAX_VALUE }
                    .thenBy { it.key.size }
            )
            .map { (holders, keywords) ->
                val universal = holders.size == units.size
                // Names follow unit order; holders 0 and 2 with names A, B, C give the title "A,
                // C".
                KeywordGroup(
                    title = if (universal) null else holders.joinToString(", ") { names[it] },
                    keywords = keywords
                )
            }
    }
}
