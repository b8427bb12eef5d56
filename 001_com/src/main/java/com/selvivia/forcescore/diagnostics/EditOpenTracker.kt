package com.selvivia.forcescore.diagnostics

import com.selvivia.forcescore.helpers.ForcesLog
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Timer for "time from user tapping Edit to the edit screen appearing".
 * Each log line carries a label describing the Edit path.
 */
object EditOpenTracker {

    private var pendingMark: TimeMark? = null
    private var pendingLabel: String? = null

    /** Stamp the moment the user tapped an Edit affordance. */
    fun markEditTapped(label: String) {
        // A second tap before the screen appears overwrites the first, so only the latest tap is
        // timed.
        pendingMark = TimeSource.Monotonic.markNow()
        pendingLabel = label
        ForcesLog.d("[EditOpen] tap — $label")
    }

    /**
     * Called once the edit screen has appeared. Logs the elapsed
     * tap→appeared interval and resets so a later, unrelated
     * call can't be mis-timed.
     */
    fun markEditScreenAppeared() {
        // With no pending tap there is nothing to time, so this appearance is ignored.
        val mark = pendingMark ?: return
        val label = pendingLabel ?: "?"
        val elapsedMs = mark.elapsedNow().inWholeMilliseconds
        ForcesLog.d("[EditOpen] $label — ${elapsedMs}ms")
        pendingMark = null
        pendingLabel = null
    }
}
