/*
 * Serializable stratagem record carrying its name, integer cp, phase and description text.
 */
package com.selvivia.forcesmodels.viewmodels

import kotlinx.serialization.Serializable

@Serializable
data class StratagemInfo(
    val name: String,
    val cp: Int,
    val phase: String,
    val description: String
)
