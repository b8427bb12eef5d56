/*
 * Serializable record of one partner unit with its conditional, lift, score and co-occurrence
 * values.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class UnitPairingDTO(
    val unit: String,
    val conditional: Float,
    val lift: Float,
    val score: Float,
    val cooccurrence: Int
) {
    /**
     * Computed on each read, never stored: lift 1.5f gives true, 1.49f gives false.
     */
    val hasMeaningfulLift: Boolean
        get() = lift >= 1.5f
}
