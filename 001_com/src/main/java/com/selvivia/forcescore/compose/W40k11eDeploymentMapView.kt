package com.selvivia.forcescore.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern
import com.selvivia.forcesmodels.missions.W40k11ePoint

/**
 * Compose Canvas visualization of a [W40k11eDeploymentPattern]: the board, its deployment zones
 * and its objective markers.
 *
 * Pattern coordinates are in table units on a 60×44 table, with the origin `(0, 0)` at the
 * **top-left** and `x` increasing **rightward**, `y` increasing **downward**. They are scaled
 * to the canvas size; [parseHexColor] converts the `"#RRGGBB"` zone colours into Compose [Color]
 * values.
 */
@Composable
fun W40k11eDeploymentMapView(
    pattern: W40k11eDeploymentPattern,
    modifier: Modifier = Modifier
) {
    // Table dimensions
    val tableW = 60f
    val tableH = 44f

    val boardColor     = Color(0xFFF2F2F2)
    val boardStroke    = Color(0xFF9AA0A6)
    val objectiveFill  = Color(0xFFE5E7EB)
    val objectiveStroke = Color(0xFF1F2933)
    val fallbackZone   = Color(0xFF6B7280)

    // Padding after aspectRatio trims both sides by the same amount, so the drawing area is no
    // longer exactly 60:44; this is why x and y get separate scales.
    Canvas(
        modifier = modifier
            .aspectRatio(tableW / tableH, matchHeightConstraintsFirst = false)
            .padding(4.dp)
    ) {
        val scaleX = size.width / tableW
        val scaleY = size.height / tableH

        // ── Board background ──────────────────────────────────────────────
        drawRect(color = boardColor)
        drawRect(
            color = boardStroke,
            style = Stroke(width = 1.5f)
        )

        // ── Deployment zones ──────────────────────────────────────────────
        pattern.zones.forEach { zone ->
            val outline = zone.shape.outline()
            // With no points, moveTo is never reached, so the zone is skipped.
            if (outline.isEmpty()) return@forEach

            val path = Path().apply {
                outline.forEachIndexed { index, pt ->
                    val projected = project(scaleX, scaleY, pt, zone.position)
                    if (index == 0) moveTo(projected.x, projected.y)
                    else lineTo(projected.x, projected.y)
                }
                // This joins the last point back to the first so the stroked border is closed.
                close()
            }

            // A missing or malformed colour falls back to grey instead of skipping the zone.
            val zoneColor = parseHexColor(zone.color) ?: fallbackZone
            // The fill is faint so the board and overlapping zones show through; the stronger
            // border is drawn on top.
            drawPath(
                path = path,
                color = zoneColor.copy(alpha = 0.22f)
            )
            drawPath(
                path = path,
                color = zoneColor.copy(alpha = 0.9f),
                style = Stroke(width = 2f)
            )
        }

        // ── Objectives ────────────────────────────────────────────────────
        val markerRadius = (size.minDimension * 0.022f).coerceIn(5f, 14f)
        // Markers are drawn after the zones so they are never covered. Their radius is 2.2% of the
        // shorter side, clamped to 5–14 px; a 440 px side gives 9.68.
        pattern.objectives.forEach { obj ->
            val center = project(scaleX, scaleY, obj)
            drawCircle(
                color = objectiveFill,
                radius = markerRadius,
                center = center
            )
            drawCircle(
                color = objectiveStroke,
                radius = markerRadius,
                center = center,
                style = Stroke(width = 2f)
            )
            // small inner dot
            drawCircle(
                color = objectiveStroke,
                radius = markerRadius * 0.45f,
                center = center
            )
        }
    }
}

private val ZERO_POINT = W40k11ePoint(0.0, 0.0)

/**
 * Zone outline points are relative to the zone position, which is added before scaling. Objectives
 * use the zero offset, so their coordinates are absolute. Example: point (10, 5) plus offset (2,
 * 3) on a 600×440 canvas gives (120, 80).
 */
private fun project(scaleX: Float, scaleY: Float, point: W40k11ePoint, offset: W40k11ePoint = ZERO_POINT): Offset =
    Offset(
        x = (point.x + offset.x).toFloat() * scaleX,
        y = (point.y + offset.y).toFloat() * scaleY
    )

/**
 * Parse a `"#RRGGBB"` hex string into a Compose [Color].
 * Returns null if the string is null or not a valid 6-digit hex colour.
 */
private fun parseHexColor(hex: String?): Color? {
    if (hex == null) return null
    val stripped = hex.removePrefix("#")
    // The "#" is optional, and only the six-digit form is accepted.
    if (stripped.length != 6) return null
    val r = stripped.substring(0, 2).toIntOrNull(16) ?: return null
    val g = stripped.substring(2, 4).toIntOrNull(16) ?: return null
    val b = stripped.substring(4, 6).toIntOrNull(16) ?: return null
    // Each channel is 0–255 and alpha stays opaque.
    return Color(red = r, green = g, blue = b)
}
