/*
 * Carries one mission objective's details as plain text, with null defaults for the optional
 * fields.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * Defaults fill in any field missing from decoded input.
 */
@Serializable
data class AoSObjectiveData(
    val id: String,
    val name: String,
    val type: String,
    val subtype: String? = null,
    val description: String? = null,
    val controlRange: String = "3\"",
    val size: String = "40mm",
    val specialRules: String? = null,
)
