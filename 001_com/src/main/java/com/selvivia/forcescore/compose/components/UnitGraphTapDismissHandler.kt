package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler that calls [onDismiss] on every tap.
 *
 * Only `onTap` is given to [detectTapGestures]; the other callbacks keep
 * their defaults.
 */
internal class UnitGraphTapDismissHandler(
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tap position is ignored. With no onDoubleTap, each tap fires at once instead of
        // waiting to see if a second tap follows.
        detectTapGestures(
            onTap = { _ -> onDismiss() },
        )
    }
}
