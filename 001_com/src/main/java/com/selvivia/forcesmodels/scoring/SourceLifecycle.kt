/*
 * Serializable set of four lifecycle values for a scoring source.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

@Serializable
enum class SourceLifecycle {
    ALWAYS_ACTIVE,
    SELECTED_BEFORE_GAME,
    SELECTED_DURING_GAME,
    DRAWN,
}
