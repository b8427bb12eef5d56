/*
 * Serializable record of pre and post window bounds, an adoption lag and per-window sample sizes;
 * every field has a default, so absent keys still decode.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class MilestoneWindowDTO(
    val preStart: String = "",
    val preEnd: String = "",
    val postStart: String = "",
    val postEnd: String = "",
    val adoptionLagDays: Int = 0,
    val preSampleSize: Int = 0,
    val postSampleSize: Int = 0
)
