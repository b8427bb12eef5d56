/*
 * Pairs a weapon name with a single stats string.
 */
package com.selvivia.forcesmodels

data class WeaponSummary(
    val name: String,
    val stats: String
)
