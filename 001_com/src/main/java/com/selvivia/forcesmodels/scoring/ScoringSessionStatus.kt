package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Lifecycle state of a scoring session.
 */
@Serializable
enum class ScoringSessionStatus {
    /**
     * Stored by entry name, so renaming an entry breaks decoding of saved sessions.
     */
    SETUP, IN_PROGRESS, COMPLETED
}
