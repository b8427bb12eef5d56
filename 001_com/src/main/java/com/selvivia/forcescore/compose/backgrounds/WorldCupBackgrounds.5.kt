package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform

// ─── Switzerland ──────────────────────────────────────────────────────────
// Red field colours and a centred Greek cross.

@Composable
fun SwitzerlandBackground(modifier: Modifier = Modifier) {
    CrossFieldBackground(
        modifier   = modifier,
        colors     = listOf(Color(0xFFAE0E16), Color(0xFF9E0710), Color(0xFFAE0E16)),
        crossShape = remember<Path.() -> Unit> {
            {
                // Both rects span -0.5 to 0.5, so the cross fits a unit square centred on the
                // origin. The bar is 0.32 units thick.
                addRect(Rect(-0.5f, -0.16f, 0.5f, 0.16f))
                addRect(Rect(-0.16f, -0.5f, 0.16f, 0.5f))
            }
        }
    )
}

// Draws a unit-sized cross path around [center], rotated by [rotationDegrees]
// and scaled up to [sizePx].
private fun DrawScope.drawCross(
    path: Path,
    center: Offset,
    sizePx: Float,
    rotationDegrees: Float,
    color: Color
) {
    // Order matters: the path is scaled first, then rotated, then moved to the centre. Translating
    // first keeps the centre in pixels rather than multiplied by sizePx. Rotating and scaling
    // about Offset.Zero then pivot on that centre.
    withTransform({
        translate(center.x, center.y)
        rotate(rotationDegrees, Offset.Zero)
        // A unit arm becomes sizePx long. With sizePx = 200, a 0.16 half-width arm is 32 px each
        // side of the centre.
        scale(sizePx, sizePx, Offset.Zero)
    }) {
        drawPath(path, color)
    }
}

// ─── England ──────────────────────────────────────────────────────────────
// White field colours and a centred St. George's cross.

@Composable
fun EnglandBackground(modifier: Modifier = Modifier) {
    CrossFieldBackground(
        modifier   = modifier,
        colors     = listOf(Color(0xFFFFFFFF), Color(0xFFFBEAEB), Color(0xFFFFFFFF)),
        crossShape = remember<Path.() -> Unit> {
            {
                // These arms are 0.2 units thick, thinner than the Swiss 0.32.
                addRect(Rect(-0.5f, -0.1f, 0.5f, 0.1f))
                addRect(Rect(-0.1f, -0.5f, 0.1f, 0.5f))
            }
        }
    )
}

// ─── Scotland ─────────────────────────────────────────────────────────────
// Blue field colours and a cross turned by 45° (saltire).

@Composable
fun ScotlandBackground(modifier: Modifier = Modifier) {
    CrossFieldBackground(
        modifier        = modifier,
        colors          = listOf(Color(0xFF0065BD), Color(0xFF00509E), Color(0xFF0065BD)),
        rotationDegrees = 45f,
        crossShape      = remember<Path.() -> Unit> {
            {
                // These arms are 0.16 units thick. They are not re-cut for the 45° turn, so the
                // arm tips come out diagonal.
                addRect(Rect(-0.5f, -0.08f, 0.5f, 0.08f))
                addRect(Rect(-0.08f, -0.5f, 0.08f, 0.5f))
            }
        }
    )
}

// ─── Norway ───────────────────────────────────────────────────────────────
// Red field colours and a Nordic cross with a smaller inner cross at 60% size.

@Composable
fun NorwayBackground(modifier: Modifier = Modifier) {
    CrossFieldBackground(
        modifier   = modifier,
        colors     = listOf(Color(0xFFBA0C2F), Color(0xFFA30A28), Color(0xFFBA0C2F)),
        nordic     = true,
        innerShape = remember<Path.() -> Unit> {
            {
                addRect(Rect(-0.5f, -0.1f, 0.5f, 0.1f))
                addRect(Rect(-0.1f, -0.5f, 0.1f, 0.5f))
            }
        },
        innerScale = 0.6f,
        crossShape = remember<Path.() -> Unit> {
            {
                addRect(Rect(-0.5f, -0.16f, 0.5f, 0.16f))
                addRect(Rect(-0.16f, -0.5f, 0.16f, 0.5f))
            }
        }
    )
}

// ─── Sweden ───────────────────────────────────────────────────────────────
// Blue field colours and a Nordic cross.

@Composable
fun SwedenBackground(modifier: Modifier = Modifier) {
    CrossFieldBackground(
        modifier   = modifier,
        colors     = listOf(Color(0xFF006AA7), Color(0xFF005691), Color(0xFF006AA7)),
        nordic     = true,
        crossShape = remember<Path.() -> Unit> {
            {
                addRect(Rect(-0.5f, -0.12f, 0.5f, 0.12f))
                addRect(Rect(-0.12f, -0.5f, 0.12f, 0.5f))
            }
        }
    )
}
