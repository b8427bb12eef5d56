/*
 * Shows weighted markers on a Swing JXMapViewer embedded in Compose through SwingPanel. Markers
 * become RenderedWaypoint values, each with a lerped color and optionally a cached badge bitmap
 * rasterized from a Compose scene. One remembered WaypointPainter draws them through
 * paintMarkerWaypoint. A click picks the nearest waypoint in screen points and forwards its data
 * only if the click lies within its scaled radius plus 6 px. Painting and hit testing share
 * zoomScaleFactor, so the clickable area grows and shrinks with the drawn marker.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.helpers.ForcesLog

import java.awt.BasicStroke
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream

import javax.imageio.ImageIO

import kotlin.math.roundToInt

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jxmapviewer.JXMapViewer
import org.jxmapviewer.input.CenterMapListener
import org.jxmapviewer.input.PanMouseInputListener
import org.jxmapviewer.input.ZoomMouseWheelListenerCursor
import org.jxmapviewer.viewer.DefaultTileFactory
import org.jxmapviewer.viewer.GeoPosition
import org.jxmapviewer.viewer.WaypointPainter

/**
 * JX zoom the map opens at, and the zoom at which zoomScaleFactor returns exactly 1.
 */
private const val BASELINE_JX_ZOOM = 17

/**
 * JX zoom numbers rise as the map zooms out, so 19 - mapZoom rises as it zooms in and is divided
 * by the baseline of 2. For example, zoom 17 gives 2/2 = 1.0, zoom 16 gives 1.5, zoom 15 gives 2.0
 * clamped to 1.5, and zoom 18 gives 0.5 clamped to 0.85.
 */
internal fun zoomScaleFactor(mapZoom: Int): Float {
    val trueZoomLevel = (19 - mapZoom).coerceAtLeast(0)
    val baselineTrueZoomLevel = 19 - BASELINE_JX_ZOOM
    return (trueZoomLevel.toFloat() / baselineTrueZoomLevel).coerceIn(0.85f, 1.5f)
}

@Composable
fun <T> WorldMapView(
    markers: List<WorldMapMarker<T>>,
    onMarkerClick: (T) -> Unit,
    modifier: Modifier = Modifier,
    badgeIconName: ((T) -> String?)? = null,
    badgeColor: ((T) -> Color)? = null,
) {
    val primary = MaterialTheme.colorScheme.primary
    val primaryFaint = primary.copy(alpha = 0.35f)
    // The mouse listener is installed once in the factory, so it reads this state to call the
    // latest lambda rather than the first one captured.
    val onMarkerClickState = rememberUpdatedState(onMarkerClick)

    // Cache rasterized badge bitmaps keyed by everything that would change the output,
    // so pan/zoom doesn't re-rasterize, and two markers with the same color+icon share one bitmap.
    val badgeImageCache = remember { mutableMapOf<BadgeCacheKey, BufferedImage>() }

    // Recomputed only when markers or the primary colors change; pan and zoom reuse the set.
    val waypoints = remember(markers, primary, primaryFaint) {
        // Base radius is 6 + weight * 14 px, so weight 0 gives 6 px and weight 1 gives 20 px
        // before zoom scaling.
        markers.map { m ->
            val radiusPx = 6f + m.weight * 14f
            // With no badgeColor, badgeImage stays null and the painter draws a plain circle
            // instead.
            val badgeImage = badgeColor?.let { resolveColor ->
                val color = resolveColor(m.data)
                val iconName = badgeIconName?.invoke(m.data)
                val sizePx = (radiusPx * 2).roundToInt()
                // Size is part of the key because the bitmap is rasterized at the marker's
                // diameter; radius 13 gives sizePx 26.
                val key = BadgeCacheKey(color.toArgb(), iconName, sizePx)
                badgeImageCache.getOrPut(key) {
                    ForcesLog.d("WorldMapView: rasterizing badge for ${m.id} key=$key")
                    renderBadgeBitmap(
                        color = color,
                        iconName = iconName,
                        sizePx = sizePx,
                    )
                }
            }

            // Color moves from the faint to the full primary by weight, so weight 0.5 lands
            // halfway between them.
            RenderedWaypoint(
                marker = m,
                radiusPx = radiusPx,
                color = java.awt.Color(lerp(primaryFaint, primary, m.weight).toArgb(), true),
                badgeImage = badgeImage,
                geoPosition = GeoPosition(m.latitude, m.longitude),
            )
        }.toSet()
    }

    // Remembered without keys so the factory's click listener and the update block act on the same
    // painter instance.
    val painter = remember {
        WaypointPainter<RenderedWaypoint<T>>().apply {
            setRenderer { g, map, waypoint ->
                paintMarkerWaypoint(g, map, waypoint)
            }
        }
    }

    Box(modifier = modifier.clip(RoundedCornerShape(12.dp))) {
        SwingPanel(
            modifier = Modifier.fillMaxSize(),
            factory = {
                JXMapViewer().apply {
                    tileFactory = DefaultTileFactory(ZoomOutLimitedOSMTileFactoryInfo())
                    zoom = BASELINE_JX_ZOOM
                    // Initial center is latitude 20, longitude 0.
                    addressLocation = GeoPosition(20.0, 0.0)
                    overlayPainter = painter
                    val panListener = PanMouseInputListener(this)
                    addMouseListener(panListener)
                    addMouseMotionListener(panListener)
                    addMouseListener(CenterMapListener(this))
                    addMouseWheelListener(ZoomMouseWheelListenerCursor(this))
                    addMouseListener(object : MouseAdapter() {
                        override fun mousePressed(e: MouseEvent) {
                            ForcesLog.d("WorldMapView: mousePressed at ${e.point}, ${painter.waypoints.size} waypoints")
                        }

                        override fun mouseClicked(e: MouseEvent) {
                            val map = this@apply
                            val scale = zoomScaleFactor(map.zoom)
                            // Distances are measured in screen points of the current view; with no
                            // waypoints this is null and nothing fires.
                            val nearest = painter.waypoints.minByOrNull {
                                map.convertGeoPositionToPoint(it.position).distance(e.point)
                            }
                            val nearestPx = nearest?.let {
                                map.convertGeoPositionToPoint(it.position).distance(e.point)
                            }
                            val radiusPx = nearest?.let { it.radiusPx * scale + 6 }
                            // Tolerance is the scaled radius plus 6 px; radius 10 at zoom 16 gives
                            // 10 * 1.5 + 6 = 21 px.
                            val hit = nearest?.takeIf { marker ->
                                map.convertGeoPositionToPoint(marker.position).distance(e.point) <=
                                    marker.radiusPx * scale + 6
                            }
                            ForcesLog.d(
                                "WorldMapView: mouseClicked at ${e.point}, " +
                                    "nearest=${nearest?.marker?.id} distance=$nearestPx " +
                                    "tolerance=$radiusPx hit=${hit != null}"
                            )
                            // Only a hit reaches the callback, and it receives the marker's data
                            // rather than the waypoint.
                            hit?.let { onMarkerClickState.value(it.marker.data) }
                        }
                    })
                }
            },
            update = { mapViewer: JXMapViewer ->
                painter.waypoints = waypoints
                mapViewer.repaint()
            },
        )
    }
}

/** Rasters [SharedFactionBadge] to a square [BufferedImage] for JXMapViewer to draw. */
private fun renderBadgeBitmap(color: Color, iconName: String?, sizePx: Int): BufferedImage {
    // At density 3, sizePx.dp lays out at three times sizePx in pixels, so a 26 px badge renders
    // at 78 px.
    val density = 3f // 3x supersample for crispness, downscaled by drawImage
    val renderedPx = (sizePx * density).roundToInt().coerceAtLeast(1)
    val skiaImage = renderComposeScene(renderedPx, renderedPx, Density(density)) {
        SharedFactionBadge(
            color = color,
            iconName = iconName,
            size = sizePx.dp,
            borderWidth = 2.5f.dp,
        )
    }
    // Encoding to PNG and decoding with ImageIO converts the Skia image into an AWT BufferedImage
    // that Graphics2D can draw.
    val data = skiaImage.encodeToData(EncodedImageFormat.PNG)
        ?: error("Failed to encode map badge bitmap")
    return ImageIO.read(ByteArrayInputStream(data.bytes))
}

private fun <T> paintMarkerWaypoint(g: Graphics2D, map: JXMapViewer, waypoint: RenderedWaypoint<T>) {
    val tf = map.tileFactory
    // The position is converted to pixel coordinates at the map's current zoom.
    val p = tf.geoToPixel(waypoint.position, map.zoom)
    val x = p.x.toFloat()
    val y = p.y.toFloat()

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)

    val scale = zoomScaleFactor(map.zoom)
    // The badge is stretched to the scaled diameter and centred on the point; bilinear
    // interpolation smooths the downscale from the supersampled bitmap.
    waypoint.badgeImage?.let { img ->
        val r = waypoint.radiusPx * scale
        g.drawImage(
            img,
            (x - r).toInt(), (y - r).toInt(),
            (r * 2).toInt(), (r * 2).toInt(),
            null,
        )
    } ?: run {
        // Fallback: a plain circle dot, no icon.
        val r = waypoint.radiusPx * scale
        g.color = waypoint.color
        g.fill(Ellipse2D.Float(x - r, y - r, r * 2, r * 2))
        // After the fill, a translucent white ring with alpha 150 is stroked at the same bounds to
        // outline the dot.
        g.color = java.awt.Color(255, 255, 255, 150)
        g.stroke = BasicStroke(1.5f)
        g.draw(Ellipse2D.Float(x - r, y - r, r * 2, r * 2))
    }
}
