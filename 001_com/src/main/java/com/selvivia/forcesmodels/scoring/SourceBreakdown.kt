/*
 * Holds one source's scoring totals in serializable form; only the maximum can be null.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

@Serializable
data class SourceBreakdown(
    val sourceId: String,
    val name: String,
    val earned: Int,
    val counted: Int,
    val maximum: Int?,
    val eventCount: Int,
)
