/*
 * Serializable record tying a player name to a territory shape and its position.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key.
 */
@Serializable
data class W40k11eTerritory(
    val player: String = "",
    val shape: W40k11eShape = W40k11eShape(),
    val position: W40k11ePoint = W40k11ePoint()
)
