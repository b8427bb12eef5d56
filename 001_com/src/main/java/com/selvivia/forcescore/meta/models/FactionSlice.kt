package com.selvivia.forcescore.meta.models

/**
 * Data model for a faction slice of the meta.
 * @param children When non-empty, this slice is a grouped parent containing its children.
 */
data class FactionSlice(
    val name: String,
    val armies: Int,
    val share: Float,
    val hexColor: String? = null,
    val children: List<FactionSlice> = emptyList()
)
