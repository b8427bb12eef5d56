/*
 * Serializable pair linking a stratagem string to text saying when it applies.
 */
package com.selvivia.forcesmodels.viewmodels

import kotlinx.serialization.Serializable

@Serializable
data class StratagemUsage(
    val stratagem: String,
    val whenToUse: String
)
