/*
 * Immutable serializable record holding one faction's paired pre and post figures and counts.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding tolerates missing keys.
 */
@Serializable
data class MetaPerformanceMoverDTO(
    val faction: String = "",
    val delta: Float = 0f,
    val confidenceLow: Float = 0f,
    val confidenceHigh: Float = 0f,
    val preMean: Float = 0f,
    val postMean: Float = 0f,
    val placementsPre: Int = 0,
    val placementsPost: Int = 0,
    val eventsPre: Int = 0,
    val eventsPost: Int = 0
)
