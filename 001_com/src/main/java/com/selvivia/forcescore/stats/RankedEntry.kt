/*
 * Holds one ranked statistics row that kotlinx.serialization can encode and decode.
 */
package com.selvivia.forcescore.stats

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when percentage or gameSystemName is missing.
 */
@Serializable
@Suppress("unused")
data class RankedEntry(
    val rank: Int,
    val label: String,
    val count: Int,
    val percentage: Double? = null,
    val gameSystemName: String? = null,
)
