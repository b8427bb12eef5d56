/*
 * Holds one unit's trend record as a kotlinx-serializable value object with list, numeric and
 * optional before/after fields.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts objects that omit keys; the nullable ones stay
 * null, and significant becomes true.
 */
@Serializable
data class MetaUnitTrendDTO(
    val name: String = "",
    val shares: List<Float> = emptyList(),
    val velocity: Float = 0f,
    val currentShare: Float = 0f,
    val factions: List<String> = emptyList(),    // factions that field this unit
    val confidenceLow: Float? = null,
    val confidenceHigh: Float? = null,
    val preShare: Float? = null,
    val postShare: Float? = null,
    val sampleSizePre: Int? = null,
    val sampleSizePost: Int? = null,
    val significant: Boolean = true,
)
