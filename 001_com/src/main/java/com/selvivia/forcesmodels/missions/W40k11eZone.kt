/*
 * Serializable zone record that ties a player and a name to a shape, a position and an optional
 * color.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing fields, and color stays
 * null when absent.
 */
@Serializable
data class W40k11eZone(
    val player: String = "",
    val name: String = "",
    val shape: W40k11eShape = W40k11eShape(),
    val position: W40k11ePoint = W40k11ePoint(),
    val color: String? = null
)
