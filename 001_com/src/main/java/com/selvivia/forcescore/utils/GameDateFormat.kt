/*
 * Formats game dates and converts between the UTC midnight a date picker uses and local midnight.
 * relativeOrNull passes past and present times to FileDateFormat and words future times by the
 * difference in calendar days in the given time zone. The two converters keep only the calendar
 * date and re-anchor it at midnight in the other zone, so each undoes the other at day
 * granularity.
 */
package com.selvivia.forcescore.utils

import com.selvivia.forcesmodels.AppCopy
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime

object GameDateFormat {
    fun relativeOrNull(timestampMs: Long, nowMs: Long, timeZone: TimeZone = TimeZone.currentSystemDefault()): String? {
        // Past dates use the same relative wording as files.
        if (timestampMs <= nowMs) return FileDateFormat.relativeOrNull(timestampMs, nowMs)

        val today = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(timeZone).date
        val game = Instant.fromEpochMilliseconds(timestampMs).toLocalDateTime(timeZone).date
        // Days are counted between local dates, not by elapsed time. A game at 00:30 seen at 23:50
        // the evening before is 1 day away and reads Tomorrow.
        val days = today.daysUntil(game)
        return when {
            days == 0 -> "Today"
            days == 1 -> "Tomorrow"
            days in 2..6 -> AppCopy.gamesDateInDays(days)
            else -> null
        }
    }

    /**
     * Reading the instant in UTC recovers the picked date, so midnight UTC on a date becomes
     * midnight of that same date in timeZone.
     */
    fun localMidnightFromPickerUtc(pickerUtcMidnightMs: Long, timeZone: TimeZone = TimeZone.currentSystemDefault()): Long =
        Instant.fromEpochMilliseconds(pickerUtcMidnightMs)
            .toLocalDateTime(TimeZone.UTC)
            .date
            .atStartOfDayIn(timeZone)
            .toEpochMilliseconds()

    fun pickerUtcFromLocal(localMs: Long, timeZone: TimeZone = TimeZone.currentSystemDefault()): Long =
        Instant.fromEpochMilliseconds(localMs)
            .toLocalDateTime(timeZone)
            .date
            .atStartOfDayIn(TimeZone.UTC)
            .toEpochMilliseconds()
}
