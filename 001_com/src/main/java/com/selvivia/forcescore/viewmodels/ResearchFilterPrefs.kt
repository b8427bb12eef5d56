/*
 * Holds serializable research filter settings: a set of chosen catalogue names and two hide flags,
 * with crucible hidden by default.
 */
package com.selvivia.forcescore.viewmodels

import kotlinx.serialization.Serializable

@Serializable
data class ResearchFilterPrefs(
    val selectedCatalogues: Set<String> = emptySet(),
    val hideLegends: Boolean = false,
    val hideCrucible: Boolean = true,
)
