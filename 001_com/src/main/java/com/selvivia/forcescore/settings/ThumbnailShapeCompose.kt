/*
 * Turns each ThumbnailShape value into a Compose Shape. Most values map to a Material 3 expressive
 * MaterialShapes polygon converted with toShape(). Ghostish and Oval instead use hand-drawn path
 * outlines defined here. Those paths place every point as a fraction of the given width and
 * height, so they stretch to fill whatever size they are drawn at.
 */
package com.selvivia.forcescore.settings

import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A dome with straight sides and a wavy base. The top arcs up to an apex at (0.5w, 0), and the
 * sides run straight from 0.476h down to 0.809h. The bottom corners round off into the full
 * height, then the edge rises to a flat notch at 0.905h between 0.486w and 0.514w, which leaves
 * two lobes. In a 100 by 100 box, the apex sits at (50, 0) and the notch at y = 90.5.
 */
private val GhostishShape = object : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(0f, h * 0.476f)
            cubicTo(0f, h * 0.213f, w * 0.224f, 0f, w * 0.5f, 0f)
            cubicTo(w * 0.776f, 0f, w, h * 0.213f, w, h * 0.476f)
            lineTo(w, h * 0.809f)
            cubicTo(w, h * 0.915f, w * 0.91f, h, w * 0.8f, h)
            cubicTo(w * 0.767f, h, w * 0.736f, h * 0.993f, w * 0.709f, h * 0.979f)
            cubicTo(w * 0.695f, h * 0.973f, w * 0.681f, h * 0.965f, w * 0.668f, h * 0.958f)
            cubicTo(w * 0.618f, h * 0.931f, w * 0.569f, h * 0.905f, w * 0.514f, h * 0.905f)
            lineTo(w * 0.486f, h * 0.905f)
            cubicTo(w * 0.431f, h * 0.905f, w * 0.382f, h * 0.931f, w * 0.333f, h * 0.958f)
            cubicTo(w * 0.319f, h * 0.965f, w * 0.305f, h * 0.973f, w * 0.291f, h * 0.979f)
            cubicTo(w * 0.264f, h * 0.993f, w * 0.233f, h, w * 0.2f, h)
            cubicTo(w * 0.09f, h, 0f, h * 0.915f, 0f, h * 0.809f)
            lineTo(0f, h * 0.476f)
            close()
        }
        return Outline.Generic(path)
    }
}

/**
 * A slanted oval that loops through (0.771, 0.771), (0.08, 0.92), (0.229, 0.229) and (0.92, 0.08).
 * Its long axis runs from bottom-left to top-right. Some control points fall outside the 0 to 1
 * range, which rounds the ends of that axis.
 */
private val OvalShape = object : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(w * 0.771f, h * 0.771f)
            cubicTo(w * 0.539f, h * 1.003f, w * 0.23f, h * 1.07f, w * 0.08f, h * 0.92f)
            cubicTo(w * -0.07f, h * 0.771f, w * -0.003f, h * 0.461f, w * 0.229f, h * 0.229f)
            cubicTo(w * 0.461f, h * -0.003f, w * 0.771f, h * -0.07f, w * 0.92f, h * 0.08f)
            cubicTo(w * 1.07f, h * 0.23f, w * 1.003f, h * 0.539f, w * 0.771f, h * 0.771f)
            close()
        }
        return Outline.Generic(path)
    }
}

/** Maps the [ThumbnailShape] enum to an actual Compose [Shape]. */
@Composable
@ExperimentalMaterial3ExpressiveApi
fun ThumbnailShape.toComposeShape(): Shape = when (this) {
    ThumbnailShape.Circle -> MaterialShapes.Circle.toShape()
    ThumbnailShape.Square -> MaterialShapes.Square.toShape()
    ThumbnailShape.Sunny -> MaterialShapes.Sunny.toShape()
    ThumbnailShape.Cookie4Sided -> MaterialShapes.Cookie4Sided.toShape()
    ThumbnailShape.Pill -> MaterialShapes.Pill.toShape()
    ThumbnailShape.Pentagon -> MaterialShapes.Pentagon.toShape()
    ThumbnailShape.Ghostish -> GhostishShape
    ThumbnailShape.Heart -> MaterialShapes.Heart.toShape()
    // The Cookie value maps to the nine-sided cookie.
    ThumbnailShape.Cookie -> MaterialShapes.Cookie9Sided.toShape()
    ThumbnailShape.Arch -> MaterialShapes.Arch.toShape()
    ThumbnailShape.Slanted -> MaterialShapes.Slanted.toShape()
    ThumbnailShape.Gem -> MaterialShapes.Gem.toShape()
    ThumbnailShape.Arrow -> MaterialShapes.Arrow.toShape()
    ThumbnailShape.SoftBurst -> MaterialShapes.SoftBurst.toShape()
    ThumbnailShape.Burst -> MaterialShapes.Burst.toShape()
    ThumbnailShape.PixelCircle -> MaterialShapes.PixelCircle.toShape()
    ThumbnailShape.PixelTriangle -> MaterialShapes.PixelTriangle.toShape()
    ThumbnailShape.Bun -> MaterialShapes.Bun.toShape()
    ThumbnailShape.Oval -> OvalShape
    ThumbnailShape.Triangle -> MaterialShapes.Triangle.toShape()
    ThumbnailShape.Fan -> MaterialShapes.Fan.toShape()
}
