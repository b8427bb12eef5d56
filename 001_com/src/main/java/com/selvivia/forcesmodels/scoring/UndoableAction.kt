/*
 * Wraps either a score event or a hand-state change in one serializable sealed type.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

// ── Undo action ──────────────────────────────────────────────────────────────

@Serializable
sealed class UndoableAction {
    /**
     * Carries one ScoreEvent unchanged.
     */
    @Serializable
    data class Scored(val event: ScoreEvent) : UndoableAction()

    /**
     * Carries one HandStateChange unchanged.
     */
    @Serializable
    data class HandChanged(val change: HandStateChange) : UndoableAction()
}
