/*
 * A serializable record pairing a unit name with its primary role and tactics text.
 */
package com.selvivia.forcesmodels.viewmodels

import kotlinx.serialization.Serializable

@Serializable
data class UnitRole(
    val unitName: String,
    val primaryRole: String,
    val tactics: String
)
