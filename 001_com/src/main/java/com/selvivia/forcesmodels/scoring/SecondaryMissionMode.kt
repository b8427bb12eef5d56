package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/** Determines how a player's secondary missions are selected. */
@Serializable
enum class SecondaryMissionMode {
    /**
     * Serialized by name, so renaming a constant breaks existing data.
     */
    FIXED,

    TACTICAL
}
