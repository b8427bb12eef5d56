package com.selvivia.forcescore.compose.games

import androidx.compose.runtime.MutableState

// Takes a photo with the camera, hands the pick to onAddPhoto through applyPick and
// stores the resulting error message (or null) in addPhotoError.

suspend fun capturePhotoInto(
        platform: GamesPlatform,
        actions: GameDetailsActions,
        addPhotoError: MutableState<String?>,
) {
  // Always overwrites the previous value, so a null result clears an earlier error.
  addPhotoError.value = applyPick(platform.capturePhoto(), actions.onAddPhoto)
}
