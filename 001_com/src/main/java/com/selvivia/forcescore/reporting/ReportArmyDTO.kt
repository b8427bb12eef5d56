/*
 * Holds one army report as a serializable value carrying identifiers, game system and string
 * metadata.
 */
package com.selvivia.forcescore.reporting

import kotlinx.serialization.Serializable

@Serializable
data class ReportArmyDTO(
    val name: String,
    val reporteruuid: String,
    val deviceid: String?,
    val source: String?,
    val gameSystemName: String,
    val metadata: Map<String, String>,
    val clientArmyId: String? = null,
)
