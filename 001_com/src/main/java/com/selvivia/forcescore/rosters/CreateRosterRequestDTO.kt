package com.selvivia.forcescore.rosters

import kotlinx.serialization.Serializable

/* ---------- Wire DTOs ---------- */

@Serializable
internal data class CreateRosterRequestDTO(
    val name: String,
    val gameSystemName: String,
    val content: String,
    val catalogueNames: String? = null
)
