package com.selvivia.forcescore.reporting

import kotlinx.serialization.Serializable

/** Server response for a created data issue. */
@Serializable
data class DataIssueCreatedDTO(
    val id: String,
    /**
     * Optional upload URL for an attachment. Null when the response carries none.
     */
    val uploadUrl: String? = null,
)
