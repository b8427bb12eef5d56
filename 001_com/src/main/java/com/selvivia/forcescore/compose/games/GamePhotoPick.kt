package com.selvivia.forcescore.compose.games

/**
 * Outcome of one attempt to choose a game photo: the picked [Picked.bytes],
 * a cancelled pick, or a pick whose image couldn't be read.
 */
sealed interface GamePhotoPick {
    /**
     * Data-class equality compares the ByteArray by reference, not by contents.
     */
    data class Picked(val bytes: ByteArray) : GamePhotoPick

    data object Cancelled : GamePhotoPick

    data object Unreadable : GamePhotoPick
}
