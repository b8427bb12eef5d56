/*
 * Turns photo bytes into a Compose ImageBitmap on the JVM. It decodes with ImageIO, can shrink the
 * result through scaleDownGamePhoto, and returns null when the bytes can't be decoded or any step
 * throws.
 */
package com.selvivia.forcescore.compose.games

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.awt.RenderingHints
import java.awt.image.BufferedImage

/** Decodes JPEG / PNG bytes to an [ImageBitmap] via AWT's [javax.imageio.ImageIO]. */
internal fun decodeGamePhoto(bytes: ByteArray, maxDimensionPx: Int?): ImageBitmap? {
    return try {
        // ImageIO.read returns null when no registered reader recognises the bytes, and that null
        // is passed straight back to the caller.
        val original = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes)) ?: return null
        val scaled = if (maxDimensionPx != null) scaleDownGamePhoto(original, maxDimensionPx) else original
        scaled.toComposeImageBitmap()
    } catch (e: Throwable) {
        // AWT image decoding can throw RuntimeException on malformed input.
        null
    }
}

fun scaleDownGamePhoto(original: BufferedImage, maxDimensionPx: Int): BufferedImage {
    // The scale is the smaller of the two ratios, capped at 1 so images are never enlarged:
    // 4000x3000 with a max of 1000 gives min(0.25, 0.333, 1) = 0.25, so the result is 1000x750.
    val scale = minOf(
        maxDimensionPx.toFloat() / original.width,
        maxDimensionPx.toFloat() / original.height,
        1f
    )
    // For extreme aspect ratios, maxOf keeps each side at least 1 pixel: 10000x5 with a max of 100
    // gives a height of 0.05, which truncates to 0 and is raised to 1.
    val w = maxOf(1, (original.width * scale).toInt())
    val h = maxOf(1, (original.height * scale).toInt())
    // A new RGB image is always drawn, even when the scale is 1, and it does not keep an alpha
    // channel.
    val resized = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = resized.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.drawImage(original, 0, 0, w, h, null)
    g.dispose()
    return resized
}
