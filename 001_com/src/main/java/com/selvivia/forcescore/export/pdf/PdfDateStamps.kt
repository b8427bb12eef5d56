/*
 * Formats a date, today by default, as day, short month and year for display, or as zero-padded
 * year-month-day for file names.
 */
package com.selvivia.forcescore.export.pdf

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object PdfDateStamps {

    // Locale.US pins digit + month formatting regardless of device locale.
    private val DISPLAY: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)

    /**
     * Zero-padded fields make these stamps sort chronologically as plain text.
     */
    private val FILE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)

    fun display(date: LocalDate = LocalDate.now()): String =
        date.format(DISPLAY)

    fun fileStamp(date: LocalDate = LocalDate.now()): String =
        date.format(FILE)
}
