/*
 * Serializable request body with roster content and optional catalogue names.
 */
package com.selvivia.forcescore.rosters

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateRosterContentRequestDTO(
    val content: String,
    val catalogueNames: String? = null
)
