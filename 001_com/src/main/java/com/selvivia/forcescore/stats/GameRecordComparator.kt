/*
 * Sorts pairs by second-list size, descending, comparing b to a.
 */
package com.selvivia.forcescore.stats

class GameRecordComparator : Comparator<Pair<*, List<*>>> { override fun compare( a: Pair<*, List<*>>, b: Pair<*, List<*>>, ): Int = compareValues(b.second.size, a.second.size) }
