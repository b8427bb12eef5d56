/*
 * Serializable record of one meta report: its id, dates, body and game system name, all as
 * strings.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class MetaReportDTO(
    val id: String,
    val date: String,
    val dateRangeStart: String,
    val dateRangeEnd: String,
    val body: String,
    val gameSystemName: String,
)
