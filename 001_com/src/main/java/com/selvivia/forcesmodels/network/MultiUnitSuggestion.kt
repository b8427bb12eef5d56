/*
 * Holds one suggestion of another unit, with its co-occurrence count, conditional probability and
 * the number of armies queried.
 */
package com.selvivia.forcesmodels.network

import kotlinx.serialization.Serializable

/**
 * Because topOptions defaults to null, kotlinx serialization accepts input that omits it.
 */
@Serializable
data class MultiUnitSuggestion(
    val unit: String,                // the other unit name
    val cooccurrence: Int,
    val conditional: Float,          // conditional probability
    val queriedArmiesCount: Int,
    val topOptions: List<OptionSuggestion>? = null
)
