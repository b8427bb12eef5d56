/*
 * Holds pre and post window bounds with their sample sizes; defaults let missing fields still
 * decode.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class TrendWindowDTO(
    val preStart: String = "",
    val preEnd: String = "",
    val postStart: String = "",
    val postEnd: String = "",
    val preSampleSize: Int = 0,
    val postSampleSize: Int = 0,
)
