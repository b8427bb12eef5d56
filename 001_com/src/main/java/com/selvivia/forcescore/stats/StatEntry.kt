package com.selvivia.forcescore.stats

import kotlinx.serialization.Serializable

/**
 * A single key-value stat pair, optionally with a pre-formatted display value.
 */
@Serializable
data class StatEntry(
    val label: String,
    val value: String,
    val formattedValue: String? = null
)
