package com.selvivia.forcesmodels.missions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One cell of the 11e mission matrix: the mission played when [disposition] meets
 * [opponentDisposition].
 */
@Serializable
data class W40k11eMatchup(
    val id: String,
    val disposition: String,
    @SerialName("opponent_disposition") val opponentDisposition: String,
    @SerialName("mission_id") val missionId: String
)
