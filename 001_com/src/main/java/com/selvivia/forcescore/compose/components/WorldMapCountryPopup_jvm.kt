/*
 * Shows caller content in a borderless, transparent, fixed-size dialog window that calls
 * onDismissRequest when asked to close. The window's position comes from the AWT window that owns
 * focus. startInset is cut off that window's left side before the popup is centered horizontally
 * in the rest.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import java.awt.Frame
import java.awt.KeyboardFocusManager

@Composable
fun WorldMapCountryPopup(
    onDismissRequest: () -> Unit,
    windowSize: DpSize = DpSize(360.dp, 180.dp),
    startInset: Dp = 0.dp,
    content: @Composable () -> Unit
) {
    // Place the popup centered near the bottom of the owning window, or screen-centered if none is found.
    val position = remember {
        // Uses the focused window, or else the first visible frame. If neither exists, the result
        // is null and the popup falls back to screen center.
        val parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
            ?: Frame.getFrames().firstOrNull { it.isVisible }
        parent?.bounds?.let { bounds ->
            val margin = 24
            val insetPx = startInset.value.toInt()
            // Dp values are used as raw pixels. For example, bounds x 0, width 1000, inset 200 and
            // popup width 360 give x = 200 + (1000 - 200 - 360) / 2 = 420.
            val x = bounds.x + insetPx + ((bounds.width - insetPx - windowSize.width.value.toInt()) / 2)
            // For example, top 0, height 800 and popup height 180 give y = 800 - 180 - 24 = 596.
            val y = bounds.y + bounds.height - windowSize.height.value.toInt() - margin
            WindowPosition.Absolute(x.dp, y.dp)
        } ?: WindowPosition(Alignment.Center)
    }

    // The position is computed once by the key-less remember, so later changes to windowSize or
    // startInset don't move the open window.
    DialogWindow(
        onCloseRequest = onDismissRequest,
        state = rememberDialogState(
            size = windowSize,
            position = position
        ),
        title = "",
        undecorated = true,
        transparent = true,
        resizable = false
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
