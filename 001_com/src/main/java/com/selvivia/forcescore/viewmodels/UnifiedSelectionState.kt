package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.validation.ValidationError

/**
 * Represents the complete state of unified selection group tracking:
 * UI state for selection group expand/collapse, enable/disable, and option tracking.
 */
data class UnifiedSelectionState(
    /**
     * Set of group IDs that are expanded in the UI
     */
    val expandedGroups: Set<String> = emptySet(),

    /**
     * Map of group ID to enabled state (true = enabled, false = disabled)
     */
    val enabledGroups: Map<String, Boolean> = emptyMap(),

    /**
     * Map of group ID to current selection count
     */
    val selectionCounts: Map<String, Int> = emptyMap(),

    /**
     * Full detected selection groups with options
     */
    val detectedGroups: List<SelectionGroup> = emptyList(),

    /**
     * Standalone options not part of any group
     */
    val ungroupedOptions: List<SelectionOption> = emptyList(),

    /**
     * Last update timestamp for state change detection
     */
    val lastUpdateTimestamp: Long = 0L,

    /**
     * Current validation issues (errors and warnings)
     */
    val validationIssues: List<ValidationError> = emptyList()
)
