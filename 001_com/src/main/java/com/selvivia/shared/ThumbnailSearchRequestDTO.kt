package com.selvivia.shared

import kotlinx.serialization.Serializable

/** Body of the batch thumbnail search. */
@Serializable
data class ThumbnailSearchRequestDTO(
    val requests: List<ThumbnailUnitRequestDTO>,
)
