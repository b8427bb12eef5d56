/*
 * Immutable record of an objective's name, its when text and its scoring lines.
 */
package com.selvivia.forcesmodels.missions

data class W40k11eObjective(
    val name: String,
    val whenText: String,
    val scoring: List<String>
)
