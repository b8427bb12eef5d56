package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler that passes [partner] to [onSelectUnit] on every tap.
 *
 * Only `onTap` is given to [detectTapGestures]; the other callbacks keep
 * their defaults.
 */
internal class UnitGraphTapSelectHandler(
    private val onSelectUnit: (partner: String) -> Unit,
    private val partner: String,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The partner was fixed when this handler was built, so every tap passes that same value.
        detectTapGestures(
            onTap = { _ -> onSelectUnit(partner) },
        )
    }
}
