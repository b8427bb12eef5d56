/*
 * Immutable pair of a float available delta and new overscroll value.
 */
package com.selvivia.forcescore.compose.forcelist

internal data class CupertinoOverscrollAvailableDelta(
    val availableDelta: Float,
    val newOverscrollValue: Float
)
