package com.selvivia.forcescore.utils

object FileDateFormat {
    private const val MINUTE_MS = 60 * 1000L
    private const val HOUR_MS = MINUTE_MS * 60
    private const val DAY_MS = HOUR_MS * 24

    /**
     * Returns a short, familiar relative time string ("29 minutes ago",
     * "Yesterday") for recent timestamps, or null when the date is a week
     * or more old.
     */
    fun relativeOrNull(timestampMs: Long, nowMs: Long): String? {
        // A future timestamp makes the delta negative, which still falls into "Just now".
        val delta = nowMs - timestampMs
        return when {
            delta < MINUTE_MS -> "Just now"
            delta < HOUR_MS -> {
                // Integer division truncates, so 119 minutes gives "1 minute ago" only below an
                // hour; 61 minutes gives "1 hour ago".
                val minutes = (delta / MINUTE_MS).toInt()
                if (minutes == 1) "1 minute ago" else "$minutes minutes ago"
            }
            delta < DAY_MS -> {
                val hours = (delta / HOUR_MS).toInt()
                if (hours == 1) "1 hour ago" else "$hours hours ago"
            }
            // Elapsed time, not calendar days: anything from 24 to under 48 hours is "Yesterday".
            delta < 2 * DAY_MS -> "Yesterday"
            delta < 7 * DAY_MS -> {
                val days = (delta / DAY_MS).toInt()
                "$days days ago"
            }
            else -> null
        }
    }
}
