/*
 * Serializable detachment statistics; the two unit fields default to null, so kotlinx decoding
 * accepts input that omits them.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class DetachmentStatDTO(
    val name: String,
    val armies: Int,
    val percentOfArmies: Float,
    val armiesWithUnit: Int? = null,
    val unitShare: Float? = null
)
