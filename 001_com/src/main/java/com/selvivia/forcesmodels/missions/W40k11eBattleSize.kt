package com.selvivia.forcesmodels.missions

/**
 * Battle size summary with its points, detachment points and enhancement limits.
 */
data class W40k11eBattleSize(
    val name: String,
    val pointsLimit: Int?,
    val detachmentPointsLimit: Int?,
    val enhancementLimit: Int?
)
