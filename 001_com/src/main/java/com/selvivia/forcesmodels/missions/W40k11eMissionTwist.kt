/*
 * Immutable record of a mission twist's name, lore text and rules text.
 */
package com.selvivia.forcesmodels.missions

data class W40k11eMissionTwist(
    val name: String,
    val lore: String,
    val rules: String
)
