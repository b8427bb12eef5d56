package com.selvivia.forcescore.compose.components

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.SubdivisionInterface

/**
 * Returns every [GenericUnit] in [force] (searching all subdivisions recursively) whose
 * [GenericUnit.keywords] contain [keyword] (case-insensitive), either directly, as a
 * "faction: " keyword, or as a compound of two or more of the unit's keywords.
 */
fun unitsWithKeyword(force: ForceInterface, keyword: String): List<GenericUnit> {
	val needle = keyword.lowercase().trim()
	// A blank keyword matches nothing rather than matching units that hold empty keywords.
	if (needle.isEmpty()) return emptyList()
	// Faction keywords are stored with a "faction: " prefix.
	val factionNeedle = "faction: $needle"
	return buildList {
		for (subdivision in force.subdivisions)
			collectUnits(needle, factionNeedle, subdivision, this)
	}
}

/**
 * Returns true if [needle] (already lower-cased and trimmed) can be fully decomposed into
 * a sequence of two or more keywords separated by single spaces — i.e. the whole
 * string is a compound of multiple keywords.
 *
 * Example: "sustained hits lethal hits" can be split into "sustained hits" + "lethal hits",
 * both of which match exactly, so it counts as matching the compound-keyword rule.
 *
 * [keywords] is the pre-computed set of this unit's keyword lower-cased entries.
 */
// @param segmentsUsed how many keyword segments have been consumed so far in this recursive
//                     call chain. The guard ("$kw " prefix requirement) ensures every
//                     level contributes at least one segment; checking whether the final
//                     remaining needle exactly equals a keyword only
//                     counts when segmentsUsed >= 1. This rejects "sustained hits 2" (where
//                     the terminal "2" is not a keyword) while accepting "sustained hits
//                     lethal hits" (where "lethal hits" is a keyword).
private fun canDecomposeIntoKeywords(needle: String, keywords: Set<String>, segmentsUsed: Int = 0): Boolean {
	if (needle.isEmpty()) return segmentsUsed >= 2
	for (kw in keywords) {
		if (kw.isEmpty()) continue
		if (needle == kw) {
			// A lone keyword is not a compound; plain exact matches were already handled by
			// matchesKeyword.
			if (segmentsUsed + 1 >= 2) return true
			continue
		}
		// The trailing space in the prefix keeps segments on word boundaries. Every keyword is
		// tried, so overlapping prefixes are all explored. With {"sustained hits", "lethal hits"},
		// "sustained hits lethal hits" strips to "lethal hits", which then matches at segmentsUsed
		// 1.
		if (needle.startsWith("$kw ") &&
			canDecomposeIntoKeywords(needle.removePrefix("$kw "), keywords, segmentsUsed + 1)
		) return true
	}
	return false
}

private fun matchesKeyword(needle: String, factionNeedle: String, unit: GenericUnit): Boolean {
	// Normalised the same way as the needle so comparisons ignore case and surrounding spaces.
	val keywords = unit.keywords.map { it.lowercase().trim() }
	// Exact match.
	if (keywords.contains(needle)) return true
	// Also match against the faction-prefixed variant so users can type "KILLTEAM" instead of
	// "FACTION: KILLTEAM".
	if (keywords.contains(factionNeedle)) return true
	// Bare compound match: if the needle contains a space, check whether it can be fully
	// decomposed into consecutive keyword segments. Flatten faction keywords so both "faction: x"
	// and the bare "x" can be used as segments (e.g. needle "sustained hits lethal hits ork" where
	// "ORK" is stored as "faction: ork").
	if (!needle.contains(' ')) return false
	val flattened = buildSet {
		for (kw in keywords) {
			if (kw.startsWith("faction: ")) {
				add(kw)
				add(kw.removePrefix("faction: "))
			} else {
				add(kw)
			}
		}
	}
	return canDecomposeIntoKeywords(needle, flattened)
}

private fun collectUnits(
	needle: String,
	factionNeedle: String,
	subdivision: SubdivisionInterface,
	into: MutableList<GenericUnit>,
) {
	// Depth-first: a subdivision's own units come before those of its children, and no
	// de-duplication is done.
	for (unit in subdivision.units) if (matchesKeyword(needle, factionNeedle, unit)) into.add(unit)
	for (child in subdivision.subdivisions) collectUnits(needle, factionNeedle, child, into)
}
