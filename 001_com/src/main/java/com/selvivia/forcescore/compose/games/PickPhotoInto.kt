package com.selvivia.forcescore.compose.games

import androidx.compose.runtime.MutableState

// Picks a photo from the library, hands the pick to onAddPhoto through applyPick and
// stores the resulting error message (or null) in addPhotoError.

suspend fun pickPhotoInto(
        platform: GamesPlatform,
        actions: GameDetailsActions,
        addPhotoError: MutableState<String?>,
) {
  // Assignment replaces any prior message; a null from applyPick leaves the state empty.
  addPhotoError.value = applyPick(platform.pickPhoto(), actions.onAddPhoto)
}
