/*
 * Holds one faction's serializable change figure, with optional confidence bounds, before/after
 * shares and sample sizes.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, absent fields decode to empty, zero or null, and
 * significant to true.
 */
@Serializable
data class MetaMoverDTO(
    val faction: String = "",
    val delta: Float = 0f,
    val confidenceLow: Float? = null,
    val confidenceHigh: Float? = null,
    val preShare: Float? = null,
    val postShare: Float? = null,
    val sampleSizePre: Int? = null,
    val sampleSizePost: Int? = null,
    val significant: Boolean = true
)
