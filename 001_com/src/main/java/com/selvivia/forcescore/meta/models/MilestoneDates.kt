package com.selvivia.forcescore.meta.models

import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.number

/**
 * Date formatting for the milestone timeline, derived from ISO `YYYY-MM-DD`
 * strings (kept as `String` so any unparseable value degrades to the raw text,
 * never a crash).
 *
 * Dates render **month-name** based ("11 May 2026").
 */
internal object MilestoneDates {

    private val monthNames = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /**
     * Any parse exception becomes null, which callers turn into a fallback instead of throwing.
     */
    private fun parse(iso: String): LocalDate? = runCatching { LocalDate.parse(iso) }.getOrNull()

    /**
     * month.number runs 1–12, so subtracting one indexes the 0-based list; May (5) maps to "May".
     */
    private fun dayMonth(date: LocalDate): String = "${date.day} ${monthNames[date.month.number - 1]}"

    private fun dayMonthYear(date: LocalDate): String = "${dayMonth(date)} ${date.year}"

    /** "11 May 2026" from an ISO date, or the raw string if it doesn't parse. */
    fun dayMonthYear(iso: String): String = parse(iso)?.let(::dayMonthYear) ?: iso

    /**
     * A date range: "11 May – 25 May" when both ends fall in the same year,
     * otherwise "20 Dec 2025 – 5 Jan 2026". Falls back to the joined raw strings on failure.
     */
    fun range(startIso: String, endIso: String): String {
        val start = parse(startIso)
        val end = parse(endIso)
        if (start == null || end == null) return "$startIso – $endIso"
        return if (start.year == end.year) {
            "${dayMonth(start)} – ${dayMonth(end)}"
        } else {
            "${dayMonthYear(start)} – ${dayMonthYear(end)}"
        }
    }

    /**
     * The length of the event's active window. Rendered as "2 weeks" for a clean whole
     * number of weeks and "9 days" otherwise.
     *
     * Returns null when either date fails to parse, so the caller renders nothing rather than
     * inventing a span.
     */
    fun span(startIso: String, endIso: String): String? {
        val start = parse(startIso) ?: return null
        val end = parse(endIso) ?: return null
        val days = start.daysUntil(end)
        // The days >= 7 guard keeps 0 from reading "0 weeks". 14 gives "2 weeks" and 9 gives "9
        // days". An end before the start gives a negative count such as "-7 days".
        return if (days >= 7 && days % 7 == 0) {
            val weeks = days / 7
            if (weeks == 1) "1 week" else "$weeks weeks"
        } else {
            if (days == 1) "1 day" else "$days days"
        }
    }
}
