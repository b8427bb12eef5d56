/*
 * Runs one platform photo pick and sends the outcome either to the caller's add callback or to the
 * shared error state.
 */
package com.selvivia.forcescore.compose.games

import androidx.compose.runtime.MutableState

internal suspend fun handlePhotoPick(
    platform: GamesPlatform,
    onAddPhoto: (ByteArray) -> Unit,
    pickError: MutableState<String?>,
) {
    when (val pick = platform.pickPhoto()) {
        is GamePhotoPick.Picked -> {
            pickError.value = null
            onAddPhoto(pick.bytes)
        }
        // A broken pick must not silently do nothing — say so.
        GamePhotoPick.Unreadable -> pickError.value = "Couldn't read that image."
        // A cancel or null pick leaves any earlier error message in place.
        GamePhotoPick.Cancelled, null -> Unit
    }
}
