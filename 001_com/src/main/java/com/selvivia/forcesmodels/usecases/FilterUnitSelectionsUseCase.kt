package com.selvivia.forcesmodels.usecases

import com.selvivia.bsparse.vo.SelectionVO

/**
 * Pulls unit names out of a BattleScribe selection list.
 *
 * Only selections with `type="unit"` or `type="model"` are kept; all other
 * types are filtered out.
 */
class FilterUnitSelectionsUseCase {

    /** Distinct names. Convenience for UI row names. */
    operator fun invoke(selections: List<SelectionVO>): List<String> {
        // Type matching is exact and case-sensitive, so "Unit" or "MODEL" is dropped.
        return selections
            .filter { it.type == "unit" || it.type == "model" }
            .map { it.name }
            .distinct()
    }

    /**
     * Distinct {name -> quantity} map.
     *
     * Same filter as [invoke], but sums each selection's number (at least 1,
     * and 1 when it is not a number) per name instead of collapsing repeats.
     */
    fun withCounts(selections: List<SelectionVO>): Map<String, Int> {
        // LinkedHashMap keeps names in first-seen order.
        val out = LinkedHashMap<String, Int>()
        for (sel in selections) {
            if (sel.type != "unit" && sel.type != "model") continue
            // Zero, negative or non-numeric values all count as 1: "3" adds 3, while "0", "-2" or
            // "x" add 1.
            val n = sel.number.toIntOrNull()?.coerceAtLeast(1) ?: 1
            // Repeated names add up: two "Squad" selections of 5 and 3 give Squad -> 8.
            out[sel.name] = (out[sel.name] ?: 0) + n
        }
        return out
    }
}
