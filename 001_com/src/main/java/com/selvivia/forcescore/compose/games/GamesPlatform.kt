package com.selvivia.forcescore.compose.games

import androidx.compose.runtime.Composable

/**
 * Per-platform enrichments for the shared Games UI. Defaults are no-ops.
 */
interface GamesPlatform {
    /** Shown after the Opponent Name field; empty by default. */
    @Composable
    fun OpponentNameTrailing(state: GameFormState) {
    }

    /** Optional row under the opponent name; empty by default. */
    @Composable
    fun OpponentContactRow(state: GameFormState) {
    }

    /** System photo picker. */
    suspend fun pickPhoto(): GamePhotoPick?

    /**
     * Whether this platform can launch a live camera capture; callers gate
     * any camera UI on this.
     */
    val supportsCamera: Boolean get() = false

    /** Live camera capture; same contract as [pickPhoto]. Defaults to [GamePhotoPick.Cancelled]. */
    suspend fun capturePhoto(): GamePhotoPick? = GamePhotoPick.Cancelled

    /**
     * Label and implementation of the photo viewer's save action. By default
     * nothing is saved and [savePhoto] reports false.
     */
    val savePhotoLabel: String get() = "Save As…"

    /**
     * Returns false when nothing was written; the default never saves, so callers can treat false
     * as not saved.
     */
    suspend fun savePhoto(bytes: ByteArray, suggestedName: String): Boolean = false

    /** Open a URL in the system handler. */
    fun openUrl(url: String)

    /** Open Discord for [discordId]. */
    fun openDiscord(discordId: String?)

    /** A maps URL for [address] when this platform can build one. */
    fun mapsUrl(address: String?): String?

    /** Absolute date/time string for [millis]. */
    fun formatAbsoluteDate(millis: Long): String

    /** Force disposition for the roster at [filePath]; null by default. */
    suspend fun forceDispositionForRoster(filePath: String): String? = null
}
