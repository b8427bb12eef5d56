package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * An area of the game where a player is permitted to score [ScoringCategory]s from.
 */
@Serializable
data class ScoringWindow(
    /**
     * Unique ID of this window.
     */
    val id: String,

    /**
     * Description of when the window applies.
     */
    val timing: String,

    /**
     * IDs of [ScoringCategory]s that are valid during this window.
     */
    val allowedCategoryIds: List<String>,

    /**
     * IDs of [ScoringSource]s that are valid during this window, or null if omitted.
     */
    val allowedSourceIds: List<String>? = null
)
