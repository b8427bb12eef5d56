package com.selvivia.forcescore.helpers

/**
 * Very small logging gate: messages are printed only while [enabled] is set.
 */
object ForcesLog {
    /**
     * Off by default, so nothing prints until a caller sets it.
     */
    var enabled: Boolean = false
    /**
     * Arguments are still evaluated when disabled; only printing is skipped.
     */
    fun d(message: Any?) { if (enabled) kotlin.io.println(message) }
}
