package com.selvivia.shared

import kotlinx.serialization.Serializable

/** One unit to find a thumbnail for. */
@Serializable
data class ThumbnailUnitRequestDTO(
    val unitName: String,
    val catalogueName: String? = null,
    val gameSystemName: String,
)
