package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * Shape given either as explicit [points] or as a [width] × [height]
 * rectangle with [points] left empty.
 */
@Serializable
data class W40k11eShape(
    val type: String = "polygon",
    val points: List<W40k11ePoint> = emptyList(),
    val width: Double? = null,
    val height: Double? = null
) {
    /** Returns the polygon as a list of points, materialising a rectangle if needed. */
    fun outline(): List<W40k11ePoint> = when {
        // Explicit points take precedence even when width and height are also set; type is never
        // consulted.
        points.isNotEmpty() -> points
        // Both dimensions are needed; the rectangle is anchored at the origin, so 6 × 4 yields
        // corners (0,0), (6,0), (6,4), (0,4).
        width != null && height != null -> listOf(
            W40k11ePoint(0.0, 0.0),
            W40k11ePoint(width, 0.0),
            W40k11ePoint(width, height),
            W40k11ePoint(0.0, height)
        )
        else -> emptyList()
    }
}
