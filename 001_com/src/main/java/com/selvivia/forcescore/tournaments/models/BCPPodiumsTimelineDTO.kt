/*
 * Serializable container for a podium timeline: monthly entries plus lists of faction names,
 * colors and icons.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so kotlinx decoding succeeds when a field is absent.
 */
@Serializable
data class BCPPodiumsTimelineDTO(
    val months: List<BCPPodiumMonthDTO> = emptyList(),
    val topFactions: List<String> = emptyList(),
    val colors: List<String> = emptyList(),
    val icons: List<String> = emptyList()
)
