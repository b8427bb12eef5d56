/*
 * Immutable record of a name, two floats (one nullable) and an army count.
 */
package com.selvivia.forcescore.meta.viewmodels

data class UnitPairing(
    val name: String,
    val conditional: Float,
    val liftMultiplier: Float?,
    val armies: Int
)
