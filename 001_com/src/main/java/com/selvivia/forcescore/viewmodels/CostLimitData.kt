/*
 * Holds one named cost limit with its value, maximum and maximum percentage.
 */
package com.selvivia.forcescore.viewmodels

data class CostLimitData(
    val id: String,
    val name: String,
    val value: Int,
    val max: Int,
    val maxPercentage: Float
)
