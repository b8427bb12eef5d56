/*
 * Describes one mission's scoring setup as serializable data, combining scoring sources, caps and
 * per-category maximum overrides.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Only id and name are required when decoding; the other fields fall back to their defaults.
 */
@Serializable
data class MissionScoringConfiguration(
    val id: String,
    val name: String,
    val sources: List<ScoringSource> = emptyList(),
    val caps: List<ScoreCap> = emptyList(),
    val categoryMaximumOverrides: Map<String, Int> = emptyMap(),
    val numberOfRounds: Int? = null,
    val description: String? = null
)
