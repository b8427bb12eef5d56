package com.selvivia.forcesmodels.usecases

/**
 * Tuning constants for the synergy fetch lifecycle.
 */
object SynergyFetchPolicy {
    /** Minimum number of units before a synergy fetch is attempted. */
    const val MIN_UNITS = 3

    /** Debounce window for army-state changes. */
    const val DEBOUNCE_MS = 1500L

    /** Number of suggestions to request from the backend per fetch. */
    const val LIMIT = 5

    /** Crossfade duration for LOADING ↔ SUCCESS/ERROR transitions. */
    const val LOADING_CROSSFADE_MS = 350

    /**
     * Opacity for the rendered suggestion cards in STALE mode, while a fresh
     * fetch is in flight.
     */
    const val STALE_OPACITY = 0.7f

    /** Fade-in duration when transitioning into STALE state. */
    const val STALE_FADE_IN_MS = 600

    /** Fade-out duration when transitioning out of STALE state. */
    const val STALE_FADE_OUT_MS = 200
}
