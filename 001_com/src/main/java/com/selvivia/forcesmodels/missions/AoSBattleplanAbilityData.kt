/*
 * Serializable record of a battleplan ability, where usedBy becomes null when the input omits it.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

@Serializable
data class AoSBattleplanAbilityData(
    val id: String,
    val name: String,
    val timing: String,
    val effect: String,
    val usedBy: String? = null,
)
