package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO

/**
 * UI State for editing a selection
 */
data class EditSelectionState(
    val selection: SelectionVO,
    val selectionEntry: SelectionEntryVO? = null,
    val availableOptions: List<SelectionOption> = emptyList(),
    val selectedOptions: Set<String> = emptySet(), // Currently selected option IDs
    val isLoading: Boolean = false,
    val error: String? = null,
    /** Revision counter of the state. */
    val revision: Int = 0,
    val hasUnsavedChanges: Boolean = false
)
