package com.selvivia.forcescore.compose.components

import java.awt.Color
import java.awt.image.BufferedImage
import org.jxmapviewer.viewer.GeoPosition
import org.jxmapviewer.viewer.Waypoint

/**
 * Projection of a marker with its rendering data (radius, color, badge) precomputed.
 */
internal class RenderedWaypoint<T>(
    val marker: WorldMapMarker<T>,
    val radiusPx: Float,
    val color: Color,
    val badgeImage: BufferedImage?,
    private val geoPosition: GeoPosition,
) : Waypoint {
    /**
     * JXMapViewer places the waypoint from this value, which is fixed when the projection is
     * built.
     */
    override fun getPosition(): GeoPosition = geoPosition
}
