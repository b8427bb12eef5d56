package com.selvivia.shared

import kotlinx.serialization.Serializable

/** Answer of the batch thumbnail search: one result per unit found. */
@Serializable
data class ThumbnailSearchResponseDTO(
    val results: List<ThumbnailResultDTO> = emptyList(),
)

/** A found image for one unit. */
@Serializable
data class ThumbnailResultDTO(
    val unitName: String,
    val catalogueName: String? = null,
    val imageUrl: String? = null,
)
