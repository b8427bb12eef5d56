/*
 * Serializable plan details; each field has a default, so keys missing from decoded input become
 * an empty string or zero.
 */
package com.selvivia.forcescore.rosters

import kotlinx.serialization.Serializable

@Serializable
data class SyncedAccountBenefitsDTO(
    val planName: String = "",
    val rosterStorageUsed: Int = 0,
    val rosterStorageLimit: Int = 0
)
