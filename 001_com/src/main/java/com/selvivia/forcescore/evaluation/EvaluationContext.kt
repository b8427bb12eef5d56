/*
 * Bundles the editing resources and an optional force, selections and roster needed to evaluate
 * selection entries, and memoises each ModifierEvaluator result by entry id. The with-methods
 * build a fresh context with an empty cache, so results computed against the old selections or
 * roster are not reused.
 */
package com.selvivia.forcescore.evaluation

import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources

class EvaluationContext(
    private val resources: RosterEditingResources,
    private val forceEntry: ForceEntryVO? = null,
    private val forceSelections: List<SelectionVO>? = null,
    private val roster: RosterVO? = null
) {
    private val cache = EvaluationResultCache()
    private val evaluator = ModifierEvaluator()

    fun getOrEvaluate(entry: SelectionEntryVO): SelectionEntryEvaluationResult {
        // Keyed only by entry id, so a cached result stays until clearCache even if the passed
        // lists change.
        return cache.getOrCompute(entry.id) {
            evaluator.evaluate(entry, resources, forceEntry, forceSelections, roster)
        }
    }

    fun clearCache() {
        cache.clear()
    }

    fun getCacheSize(): Int = cache.size()

    fun withForceSelections(newForceSelections: List<SelectionVO>?): EvaluationContext {
        return EvaluationContext(
            resources = resources,
            forceEntry = forceEntry,
            forceSelections = newForceSelections,
            roster = roster
        )
    }

    fun withRoster(newRoster: RosterVO?): EvaluationContext {
        return EvaluationContext(
            resources = resources,
            forceEntry = forceEntry,
            forceSelections = forceSelections,
            roster = newRoster
        )
    }
}
