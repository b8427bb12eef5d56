package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Detachment statistics for a single faction.
 */
@Serializable
data class FactionDetachmentsDTO(
    val faction: String = "",
    val reportingArmies: Int = 0,
    val windowDays: Int = 90,
    val overlapping: Boolean = false,
    val detachments: List<DetachmentStatDTO> = emptyList(),
)
