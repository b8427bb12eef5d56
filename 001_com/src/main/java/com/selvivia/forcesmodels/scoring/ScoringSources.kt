package com.selvivia.forcesmodels.scoring

/** Ordering for the scoring source picker: case-insensitive by source name. */
object ScoringSources {

    val pickerOrder: Comparator<ScoringSource> = Comparator { a, b ->
        String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name)
    }

    /**
     * Stable sort: names equal ignoring case, such as "Alpha" and "alpha", keep their input order.
     */
    fun sortedForPicker(sources: List<ScoringSource>): List<ScoringSource> =
        sources.sortedWith(pickerOrder)
}
