package com.selvivia.forcescore.compose.games

/**
 * Identifies which image the photo viewer is showing: one already stored
 * (by its id) or a not-yet-attached pick ([Pending.bytes]).
 */
sealed interface GamePhotoViewTarget {
    data class Stored(val photoId: Long) : GamePhotoViewTarget

    /**
     * A plain class, so two Pending targets are equal only when they are the same instance.
     */
    class Pending(val bytes: ByteArray) : GamePhotoViewTarget
}
