package com.selvivia.forcescore.compose.games

/** Loads the bytes of a stored match photo by its id; null when there is none. */
typealias PhotoLoader = suspend (photoId: Long) -> ByteArray?

/**
 * Hands a picked photo to [onAddPhoto] and returns the message to show: null after a good pick
 * or a cancel, a notice when the image couldn't be read.
 */
internal fun applyPick(pick: GamePhotoPick?, onAddPhoto: (ByteArray) -> Unit): String? = when (pick) {
    is GamePhotoPick.Picked -> {
        onAddPhoto(pick.bytes)
        null
    }
    GamePhotoPick.Unreadable -> "Couldn't read that image."
    GamePhotoPick.Cancelled, null -> null
}
