/*
 * Holds one preset: its name, deployment, layout name and two optional image URLs.
 */
package com.selvivia.forcesmodels.missions

data class W40k11eMissionPreset(
    val name: String,
    val deployment: String,
    val layoutName: String,
    val mapImageUrl: String?,
    val measurementImageUrl: String?
)
