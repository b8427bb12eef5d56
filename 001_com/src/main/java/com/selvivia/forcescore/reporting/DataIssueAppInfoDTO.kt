package com.selvivia.forcescore.reporting

import kotlinx.serialization.Serializable

/** App version, platform and optional engine version attached to a data issue report. */
@Serializable
data class DataIssueAppInfoDTO(
    val version: String,
    val platform: String,
    val engineVersion: String? = null,
)
