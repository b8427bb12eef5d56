/*
 * Declares a serializable scoring source record with its category, name, point limits, lifecycle,
 * conditions, and optional group, required-source, mission and mode links.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Only id, categoryId and name lack defaults, so only they must appear when decoding; any other
 * field left out takes the default shown.
 */
@Serializable
data class ScoringSource(
    val id: String,
    /** A [ScoringSource] belongs to exactly one category. */
    val categoryId: String,
    val name: String,
    val maximumScore: Int? = null,
    val repeatable: Boolean = true,
    val lifecycle: SourceLifecycle = SourceLifecycle.ALWAYS_ACTIVE,
    val fixedPoints: Int? = null,
    val conditions: List<ScoringCondition> = emptyList(),
    val groupId: String? = null,
    val requiresSourceId: String? = null,
    val description: String? = null,
    val missionId: String? = null,
    val secondaryMode: SecondaryMissionMode? = null,
)
