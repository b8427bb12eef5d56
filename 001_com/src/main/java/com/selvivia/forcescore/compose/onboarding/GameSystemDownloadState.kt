/*
 * Immutable snapshot of a download's progress, completion and error; defaults describe an idle
 * state.
 */
package com.selvivia.forcescore.compose.onboarding

internal data class GameSystemDownloadState(
    val isDownloading: Boolean = false,
    val progress: Float = 0f,
    val isComplete: Boolean = false,
    val errorMessage: String? = null,
)
