/*
 * Defines the serializable payload for submitting a data issue report, with nested context and app
 * info.
 */
package com.selvivia.forcescore.reporting

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding needs every key present, with deviceId allowed to
 * be null.
 */
@Serializable
data class SubmitDataIssueDTO(
    val reporterId: String,
    val deviceId: String?,
    val category: String,
    val details: String,
    val context: DataIssueContextDTO,
    val app: DataIssueAppInfoDTO,
    val attachRoster: Boolean
)
