/*
 * Holds one game report as a serializable data class: reporter and device ids, scores, armies,
 * string metadata and an optional client report id.
 */
package com.selvivia.forcescore.reporting

import kotlinx.serialization.Serializable

/**
 * Properties given a null default may be left out when decoding.
 */
@Serializable
data class ReportGameDTO(
    val reporteruuid: String,
    val deviceid: String?,

    val gameSystemName: String,
    val result: String,
    val armyId: String? = null,
    val opponentArmyId: String? = null,
    val opponentFaction: String?,
    val myScore: Int?,
    val opponentScore: Int?,
    val datePlayed: String?,
    val notes: String? = null,

    val metadata: Map<String, String>,

    val clientReportId: String?,

    val armyName: String? = null
)
