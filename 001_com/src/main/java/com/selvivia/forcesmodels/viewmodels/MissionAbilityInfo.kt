/*
 * Serializable record of a mission ability's name, timing, effect and optional usedBy.
 */
package com.selvivia.forcesmodels.viewmodels

import kotlinx.serialization.Serializable

/**
 * Decoding may omit usedBy, which then defaults to null.
 */
@Serializable
data class MissionAbilityInfo(
    val name: String,
    val timing: String,
    val effect: String,
    val usedBy: String? = null
)
