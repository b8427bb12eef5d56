package com.selvivia.forcescore.helpers

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * ISO-8601 form (year-month-day) in the system default time zone, the same form daysBetween parses
 * back.
 */
fun currentDateString(): String = LocalDate.now().toString()

/** Returns the number of days from [from] to [to], or -1 if either date cannot be parsed. */
fun daysBetween(from: String, to: String): Int {
    return try {
        val fromDate = LocalDate.parse(from)
        val toDate = LocalDate.parse(to)
        ChronoUnit.DAYS.between(fromDate, toDate).toInt()
    } catch (e: Exception) {
        -1
    }
}
