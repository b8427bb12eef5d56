/*
 * Deduplicates the values, sorts them by a parsed number with the text breaking ties, then joins
 * them.
 */
package com.selvivia.forcesmodels

/** Formats stat summaries by joining distinct values with "/" in numeric order. */
object StatSummaryFormat {
    fun numericDescending(values: Collection<String>): String =
        values
            .toSet()
            .sortedWith(
                compareByDescending<String> {
                    // Quotes are stripped first, so 12" sorts as 12; values that don't parse sort
                    // last.
                    it.replace("\"", "").toIntOrNull() ?: Int.MIN_VALUE
                }.thenByDescending { it },
            ).joinToString("/")

    /**
     * Only the leading integer counts, so "3+" sorts as 3; values without one sort last.
     */
    fun numericAscending(values: Collection<String>): String =
        values
            .toSet()
            .sortedWith(
                compareBy<String> { leadingNumber(it) ?: Int.MAX_VALUE }
                    .thenBy { it },
            ).joinToString("/")

    private val leadingNumberRegex = Regex("^\\s*(-?\\d+)")

    private fun leadingNumber(value: String): Int? = leadingNumberRegex.find(value)?.groupValues?.get(1)?.toIntOrNull()
}
