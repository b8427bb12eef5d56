/*
 * Memoises evaluation results by entry id in a mutable map.
 */
package com.selvivia.forcescore.evaluation

class EvaluationResultCache {
    private val cache = mutableMapOf<String, SelectionEntryEvaluationResult>()

    fun getOrCompute(
        entryId: String,
        compute: () -> SelectionEntryEvaluationResult
    ): SelectionEntryEvaluationResult {
        // compute runs only when the id is absent; later calls return the stored result.
        return cache.getOrPut(entryId, compute)
    }

    fun clear() {
        cache.clear()
    }

    fun size(): Int = cache.size
}
