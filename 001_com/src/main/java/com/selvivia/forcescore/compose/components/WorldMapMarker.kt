/*
 * Holds one map point: an id, latitude and longitude, a weight, and a generic payload.
 */
package com.selvivia.forcescore.compose.components

data class WorldMapMarker<T>(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val weight: Float,
    val data: T
)
