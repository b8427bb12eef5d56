package com.selvivia.forcescore.viewmodels

/**
 * Reports a parse failure for a catalogue.
 */
internal suspend fun ResearchViewModel.reportParseFailure(e: Exception) {
    // A null exception message shows as the text "null" here.
    _state.value = _state.value.copy(
        isLoading = false,
        error = "Failed to parse catalogues: ${e.message}"
    )
}
