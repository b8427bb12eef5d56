/*
 * Formats an epoch-millisecond timestamp as its age in the largest whole unit of days, hours or
 * minutes.
 */
package com.selvivia.forcescore.utils

import kotlin.time.Clock

fun Long.toRelativeTimeString(): String {
    val now = Clock.System.now().toEpochMilliseconds()
    val diffMillis = now - this
    val diffMinutes = diffMillis / (60 * 1000)
    val diffHours = diffMillis / (60 * 60 * 1000)
    val diffDays = diffMillis / (24 * 60 * 60 * 1000)
    // Division truncates, so 119 minutes gives "1h ago"; future times give "Just now".
    return when {
        diffDays > 0 -> "${diffDays}d ago"
        diffHours > 0 -> "${diffHours}h ago"
        diffMinutes > 0 -> "${diffMinutes}m ago"
        else -> "Just now"
    }
}
