package com.selvivia.forcesmodels.missions

/**
 * Deployment map for a mission.
 */
data class DeploymentMapData(
    val id: String,
    val name: String,
    val description: String? = null,
    val imageUrl: String? = null,
    val deploymentZones: String? = null,
)
