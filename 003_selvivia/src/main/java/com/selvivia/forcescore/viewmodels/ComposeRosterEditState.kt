/*
 * Immutable snapshot of the roster-editing screen: forces with their selections, cost totals,
 * validation results, search text, a points-repricing summary and the synergy suggestion panel's
 * status. Its one method turns the repricing fields into banner text.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.validation.ValidationResult
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.network.MultiUnitSuggestion

/**
 * Every field has a default, so the no-argument constructor gives an empty state that is not
 * loading. isOverCostLimit is stored, not computed from totalCost and costLimit, so whoever builds
 * a state must keep them consistent.
 */
data class ComposeRosterEditState(
    val forces: List<ForceVO> = emptyList(),
    val selectionsPerForce: Map<String, List<SelectionVO>> = emptyMap(),
    val totalCost: Int = 0,
    val costLimit: Int? = null,
    val totalSecondaryCost: Int = 0,
    val unitCount: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val validationResult: ValidationResult? = null,
    val isOverCostLimit: Boolean = false,
    // Inline validation — per-force and roster-level
    val forceValidationResults: Map<String, ValidationResult> = emptyMap(),
    val rosterValidationResult: ValidationResult? = null,
    val unitSearchQuery: String = "",
    // Points refresh summary
    val repricedSelectionCount: Int = 0,
    val repricedFromRevision: String = "",
    val repricedToRevision: String = "",
    val repricingNoteDismissed: Boolean = false,
    // Synergy suggestions panel state
    val synergySuggestions: List<MultiUnitSuggestion> = emptyList(),
    val suggestionsForForce: String? = null,
    val isSynergiesLoading: Boolean = false,
    val isSynergiesError: Boolean = false
) {
    /** User-facing summary for the points-refresh banner, or null when nothing was repriced
     *  (or the banner has been dismissed). */
    fun getRepricingNote(): String? =
        if (repricedSelectionCount > 0 && !repricingNoteDismissed) {
            // Reached only when the count is positive and the note is not dismissed. With a count
            // of 3 and the note not dismissed, a message is built from the two revision strings. A
            // count of 0 returns null, even when the revisions are set.
            AppCopy.pointsRefreshedMessage(
                repricedSelectionCount,
                repricedFromRevision,
                repricedToRevision
            )
        } else null
}
