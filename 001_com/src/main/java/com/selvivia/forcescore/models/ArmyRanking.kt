/*
 * Immutable record pairing a name with an integer ranking and Double percent.
 */
package com.selvivia.forcescore.models

data class ArmyRanking(
    val name: String,
    val ranking: Int,
    val percent: Double
)
