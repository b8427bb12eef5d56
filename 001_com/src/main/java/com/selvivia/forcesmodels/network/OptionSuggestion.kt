/*
 * Serializable record pairing a name with an armies count and frequency.
 */
package com.selvivia.forcesmodels.network

import kotlinx.serialization.Serializable

@Serializable
data class OptionSuggestion(
    val name: String,
    val armies: Int,
    val frequency: Float
)
