/*
 * Serializable ability record; usedBy may be absent from the input and then defaults to null.
 */
package com.selvivia.forcescore.viewmodels

import kotlinx.serialization.Serializable

@Serializable
data class AoSBattleplanAbilityResult(
    val name: String,
    val timing: String,
    val effect: String,
    val usedBy: String? = null
)
