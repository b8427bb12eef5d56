package com.selvivia.forcescore.viewmodels

/**
 * Enum for the views this screen will support
 */
enum class AddForceView {
    EMPTY,
    /**
     * Default view, since AddForceBottomSheetUiState.view starts here.
     */
    CATALOGUES,
    FORCES
}
