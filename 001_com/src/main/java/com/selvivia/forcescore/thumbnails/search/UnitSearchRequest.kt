/*
 * Pairs a unit name with an optional catalogue name for a thumbnail search.
 */
package com.selvivia.forcescore.thumbnails.search

data class UnitSearchRequest(
    val unitName: String,
    val catalogueName: String? = null
)
