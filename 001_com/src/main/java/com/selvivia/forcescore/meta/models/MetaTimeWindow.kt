/*
 * Lists the selectable report periods, each with a label and an optional day count. A period
 * converts to a start timestamp, or to none when it is unbounded. The default period is all time
 * for legacy-edition game systems and the last year otherwise.
 */
package com.selvivia.forcescore.meta.models

import com.selvivia.forcesmodels.GameSystem
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

enum class MetaTimeWindow(
    val label: String,
    val days: Int?,
) {
    LAST_90_DAYS("Last 90 days", 90),
    LAST_YEAR("Last year", 365),
    ALL_TIME("All time", null);

    fun startDate(now: Instant = Clock.System.now()): String? =
        days?.let {
            // Rebuilding the instant from epoch seconds drops sub-second precision, so a start
            // time of 12:00:00.750 becomes 12:00:00Z.
            Instant.fromEpochSeconds(
                now.minus(it.toDuration(DurationUnit.DAYS)).epochSeconds
            ).toString()
        }

    val competitiveDays: Int
        get() = days ?: COMPETITIVE_ALL_TIME_DAYS

    companion object {
        const val COMPETITIVE_ALL_TIME_DAYS = 1461
        val DEFAULT = LAST_YEAR

        fun defaultFor(gameSystem: GameSystem?): MetaTimeWindow {
            return if (gameSystem?.isLegacyEdition == true) ALL_TIME else DEFAULT
        }

        fun defaultForReportedName(reportedName: String): MetaTimeWindow {
            return defaultFor(GameSystem.fromReportedName(reportedName))
        }
    }
}
