package com.selvivia.forcescore.compose.games

import androidx.compose.runtime.MutableState

/**
 * Load a stored match photo and write it out through the platform, then announce it with the
 * platform's own [GamesPlatform.savePhotoLabel]. A `null` load or a `false` write clears
 * [saveMessage] and announces nothing.
 */
internal suspend fun savePhotoFromViewer(
    loadPhoto: PhotoLoader,
    target: GamePhotoViewTarget.Stored,
    platform: GamesPlatform,
    saveFileName: String,
    onPhotoSaved: ((label: String) -> Unit)? = null,
    saveMessage: MutableState<String?>,
) {
    val bytes = loadPhoto(target.photoId)
    // `&&` short-circuits, so a `null` load never reaches the platform write.
    val saved = bytes != null && platform.savePhoto(bytes, saveFileName)
    // Set on every run, so a failed retry also wipes an earlier success message.
    saveMessage.value = if (saved) "Photo saved." else null
    if (saved) onPhotoSaved?.invoke(platform.savePhotoLabel)
}
