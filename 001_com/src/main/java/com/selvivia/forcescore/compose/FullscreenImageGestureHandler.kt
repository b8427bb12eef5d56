/*
 * Turns pinch and drag gestures into zoom and pan for a fullscreen image, writing both into the
 * two states passed in so that anything reading them sees the new values.
 */
package com.selvivia.forcescore.compose

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FullscreenImageGestureHandler(
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
            val newScale = (scale.value * zoom).coerceIn(1f, 6f)
            // The scale is clamped before it is stored, so 5 × 1.5 = 7.5 is stored as 6.
            scale.value = newScale
            // Panning is reset once the image is back at its original size.
            offset.value = if (newScale <= 1f) Offset.Zero else offset.value + pan
        }
    }
}
