/*
 * Serializable data class holding one share token string, built or decoded by
 * kotlinx.serialization.
 */
package com.selvivia.forcescore.rosters

import kotlinx.serialization.Serializable

@Serializable
data class ShareRosterResponseDTO(val shareToken: String)
