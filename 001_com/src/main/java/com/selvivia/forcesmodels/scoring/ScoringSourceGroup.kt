package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized input; they then decode as null.
 */
@Serializable
data class ScoringSourceGroup(
    val id: String,
    val categoryId: String,
    val name: String,
    /** Maximum completions per turn for this group; null when not set. */
    val maxCompletionsPerTurn: Int? = null,
    val description: String? = null,
)
