package com.selvivia.forcescore.helpers

// Orders map entries by their Int value, highest first.
private class ForceSummaryGeneratorAnalyzeCompositionSortedByDescending<T> : Comparator<Any?> {
    /**
     * Comparing b to a reverses the order. Null values sort last.
     */
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((b as Map.Entry<*, *>).value as Int?, (a as Map.Entry<*, *>).value as Int?)
}
