package com.selvivia.forcescore.rosters

import kotlinx.serialization.Serializable

/**
 * Summary of a synced roster. Only `id`, `name` and `gameSystemName` are
 * required; the rest fall back to their defaults when missing.
 */
@Serializable
data class SyncedRosterSummaryDTO(
    val id: String,
    val name: String,
    val gameSystemName: String,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val contentBytes: Int = 0,
    val shareToken: String? = null,
    val notes: String? = null,
    val catalogueNames: String? = null,
)
