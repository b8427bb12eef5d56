/*
 * Serializable report whose only content is a list of per-unit meta statistics.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class BasicGameSystemTypeReportDTO(
    val unitMetaStats: List<UnitMetaStatDTO>
)
