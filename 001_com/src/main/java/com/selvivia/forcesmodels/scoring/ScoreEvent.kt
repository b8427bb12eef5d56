package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * A single point-award to a player, recorded with its timestamp.
 *
 * `points` is signed.
 *
 * `sourceId`, `conditionId`, `round`, `turn`, `phase` and `description`
 * are optional metadata; they default to null when absent.
 */
@Serializable
data class ScoreEvent(
    val id: String,
    val playerId: String,
    val categoryId: String,
    val points: Int,
    val timestamp: Long,
    val sourceId: String? = null,
    val conditionId: String? = null,
    val round: Int? = null,
    val turn: Int? = null,
    val phase: String? = null,
    val description: String? = null,
)
