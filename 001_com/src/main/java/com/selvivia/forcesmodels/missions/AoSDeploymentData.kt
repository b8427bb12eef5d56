/*
 * Serializable record of a deployment, where description and setupRestrictions become null when
 * missing from the input.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

@Serializable
data class AoSDeploymentData(
    val id: String,
    val name: String,
    val type: String,
    val description: String? = null,
    val setupRestrictions: String? = null,
)
