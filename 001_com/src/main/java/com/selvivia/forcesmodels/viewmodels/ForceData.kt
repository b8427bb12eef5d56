/*
 * Holds a named force, whose catalogue name and selection list default to null when omitted.
 */
package com.selvivia.forcesmodels.viewmodels

data class ForceData(
    val name: String,
    val catalogueName: String? = null,
    val selections: List<SelectionData>? = null
)
