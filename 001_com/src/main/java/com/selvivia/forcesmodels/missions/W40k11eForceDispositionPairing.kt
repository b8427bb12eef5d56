package com.selvivia.forcesmodels.missions

/**
 * The presets recommended for a given friendly/opposition Force Disposition
 * combination.
 */
data class W40k11eForceDispositionPairing(
    val friendly: String,
    val opposition: String,
    val recommendedPresets: List<String>,
)
