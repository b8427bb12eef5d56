/*
 * Reads the ahead_by field into aheadBy, which defaults to 0 when absent.
 */
package com.selvivia.forcescore.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GitHubCompareDTO(
    @SerialName("ahead_by") val aheadBy: Int = 0,
)
