package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Only name is required when decoding; absent counts and metrics fall back to zero or null.
 */
@Serializable
data class UnitNodeDTO(
    val name: String,
    val armiesCount: Int = 0,
    /** Appearances per matched army */
    val averagePerArmy: Float = 0f,
    /** Pagerank in the unit graph*/
    val pagerank: Float = 0f,
    /** Degree centrality in the unit graph*/
    val degreeCentrality: Float = 0f,
    /** Unit community id*/
    val community: String? = null,
    val thumbnailURL: String? = null
)
