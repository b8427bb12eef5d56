package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Per-faction share: the faction name, its count and its share.
 */
@Serializable
data class MetaFactionShareDTO(
    val name: String = "",
    val count: Int = 0,
    val share: Float = 0f
)
