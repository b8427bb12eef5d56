/*
 * Tree of named selections; a null selections list marks a leaf with no children.
 */
package com.selvivia.forcesmodels.viewmodels

data class SelectionData (
    val name: String,
    val selections: List<SelectionData>? = null
)
