package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Per-category breakdown review data.
 *
 * [earned] is the uncapped sum of credits routed to this category.
 * [counted] is the part of [earned] that counts towards the score.
 */
@Serializable
data class CategoryBreakdown(
    val categoryId: String,
    val name: String,
    val earned: Int,
    val counted: Int,
    val maximum: Int?,
    val sources: List<SourceBreakdown>,
) {
    /** Points earned but removed by the category cap. */
    val removedByCaps: Int get() = earned - counted
}
