package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * A limit of [maximum] points on the given categories, applied per [scope].
 */
@Serializable
data class ScoreCap(
    val id: String,
    val categoryIds: List<String>,
    val scope: CapScope,
    val maximum: Int,
    val label: String? = null,
)
