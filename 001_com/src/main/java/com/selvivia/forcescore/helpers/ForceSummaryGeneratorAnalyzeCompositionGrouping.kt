/*
 * Makes each string its own key, so Grouping operations such as eachCount tally how often each
 * distinct string occurs.
 */
package com.selvivia.forcescore.helpers

import kotlin.collections.Grouping

private class ForceSummaryGeneratorAnalyzeCompositionGrouping(
    private val thisGroupingBy: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = thisGroupingBy.iterator()
    override fun keyOf(element: String): String = element
}
