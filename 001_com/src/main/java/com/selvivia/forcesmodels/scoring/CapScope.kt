package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/** How long a cap's count lasts before it resets. */
@Serializable
enum class CapScope {
    /**
     * Records its turn in AppliedCap.turn.
     */
    TURN,

    /**
     * Records its round in AppliedCap.round.
     */
    ROUND,

    GAME,
}
