package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CostVO

internal fun List<SearchResult>.sortedFor(mode: ResearchSortMode): List<SearchResult> = when (mode) {
	ResearchSortMode.NAME -> sortedWith(compareBy { it.name.lowercase() })
	// Sorts by the leading integer of the points string; entries without one
	// sort after costed entries.
	ResearchSortMode.COST ->
		sortedWith(
			compareBy<SearchResult> {
				// A string like "+10" has no leading digit and sorts as Int.MAX_VALUE, while "20+"
				// sorts as 20.
				it.points
					?.takeWhile { c -> c.isDigit() }
					?.toIntOrNull() ?: Int.MAX_VALUE
			}.thenBy { it.name.lowercase() },
		)
}

/**
 * Takes the first non-zero value from the `pts` and `Points` cost entries,
 * falling back to the first parsable value.
 */
internal fun ptsCost(costs: List<CostVO>?): String? {
	if (costs == null) return null
	val values = costs
		.filter { it.name == "pts" || it.name == "Points" }
		.mapNotNull { it.value?.toDoubleOrNull() }
	// A zero value is chosen only when every parsable value is zero.
	val chosen = values.firstOrNull { it != 0.0 } ?: values.firstOrNull() ?: return null
	// Truncates toward zero, so 12.7 yields "12".
	return chosen.toInt().toString()
}
