/*
 * Groups one unit's faction counts and popularity figures into a plain data holder.
 */
package com.selvivia.forcescore.meta.models

data class TopUnitStatDTO(
    val name: String,
    val factionsPresent: Int,
    val totalFactions: Int,
    val peakPopularity: Float,
    val topFaction: String,
    val avgPopularity: Float,
)
