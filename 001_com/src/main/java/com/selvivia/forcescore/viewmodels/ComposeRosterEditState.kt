package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.validation.ValidationResult
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.network.MultiUnitSuggestion

/**
 * UI state for the Compose [ComposeRosterEditViewModel].
 */
data class ComposeRosterEditState(
    val forces: List<ForceVO> = emptyList(),
    val selectionsPerForce: Map<String, List<SelectionVO>> = emptyMap(),
    val totalCost: Int = 0,
    val costLimit: Int? = null,
    // Cost limits keyed by cost type id.
    val costLimitsByTypeId: Map<String, Int> = emptyMap(),
    val totalSecondaryCost: Int = 0,
    // Total unit count (not force count).
    val unitCount: Int = 0,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,
    val validationResult: ValidationResult? = null,
    val isOverCostLimit: Boolean = false,
    val forceValidationResults: Map<String, ValidationResult> = emptyMap(),
    val rosterValidationResult: ValidationResult? = null,
    // The current contents of the unit search field.
    val unitSearchQuery: String = "",
    // Number of selections whose cost was refreshed between the two data
    // revisions below. 0 means no cost was refreshed.
    val repricedSelectionCount: Int = 0,
    val repricedFromRevision: String = "",
    val repricedToRevision: String = "",
    val repricingNoteDismissed: Boolean = false,
    // Multi-unit synergy suggestions; [suggestionsForForce] records which
    // force they were loaded for.
    val synergySuggestions: List<MultiUnitSuggestion> = emptyList(),
    val suggestionsForForce: String? = null,
    // Loading/error state of the synergy suggestion request.
    val isSynergiesLoading: Boolean = false,
    val isSynergiesError: Boolean = false
) {
    /**
     * Derived on each read, so it follows any copy() of the state. Dismissing hides the note but
     * keeps the count: count 3 with repricingNoteDismissed true still gives null.
     */
    val repricingNote: String?
        get() = if (repricedSelectionCount > 0 && !repricingNoteDismissed) {
            // Only reached when at least one selection was repriced, so the message never reports
            // a count of zero.
            AppCopy.pointsRefreshedMessage(repricedSelectionCount, repricedFromRevision, repricedToRevision)
        } else {
            // Null tells the UI to show no note, both when nothing was repriced and after
            // dismissal.
            null
        }
}
