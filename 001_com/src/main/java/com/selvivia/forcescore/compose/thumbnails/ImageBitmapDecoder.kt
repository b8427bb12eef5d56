package com.selvivia.forcescore.compose.thumbnails

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * Decode raw thumbnail bytes into [ImageBitmap], or null if they can't be
 * decoded.
 *
 * `org.jetbrains.skia.Image.makeFromEncoded` throws on undecodable input;
 * we wrap it so one bad blob yields no thumbnail instead of a crash.
 */
fun ByteArray.toImageBitmap(): ImageBitmap? = try {
    Image.makeFromEncoded(this).toComposeImageBitmap()
} catch (e: Exception) {
    // Only Exception is caught, so Errors such as OutOfMemoryError still propagate.
    null
}
