package com.selvivia.forcescore.meta.models

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.todayIn
import kotlinx.serialization.Serializable
import kotlin.time.Clock

@Serializable
data class MetaMilestoneDTO(
    val date: String = "",
    /** Scored-window close; when blank, [anchorDate] falls back to [date]. */
    val effectiveDate: String = "",
    val name: String = "",
    val thumbnailURL: String? = null,
    val url: String? = null,
    val movers: List<MetaMoverDTO> = emptyList(),
    /** Raw kind value; use [milestoneKind]. */
    val kind: String = "",
    /** Raw status value; use [milestoneStatus]. */
    val status: String = "",
    val daysUntilScored: Int? = null,
    val window: MilestoneWindowDTO? = null,
    /** Child milestones grouped into this row. */
    val groupedMilestones: List<GroupedMilestoneDTO> = emptyList(),
    // Per-source timeline payloads used by [measuredIn]; null when the
    // bucket has no measurement for that source.
    val combined: MilestoneSourceScoreDTO? = null,
    val tournaments: MilestoneSourceScoreDTO? = null,
    val performanceMovers: List<MetaPerformanceMoverDTO> = emptyList(),
    val sourceBreakdown: MilestoneSourceBreakdownDTO? = null,
    /** Whether tournament entries are included in this payload. */
    val includesTournaments: Boolean = false,
) {
    /** Measured view for the default timeline source. */
    fun measured(): MetaMilestoneDTO = measuredIn(TimelineSource.DEFAULT)

    /**
     * Select the movers + scored state to display for [source].
     *
     * Unscored buckets, [TimelineSource.FORCES_LISTS] and sources with no
     * payload return `this` unchanged.
     */
    fun measuredIn(source: TimelineSource): MetaMilestoneDTO {
        // Unscored rows keep their own movers even when per-source payloads are present.
        if (milestoneStatus == MilestoneStatus.NOT_SCORED) return this
        val selected = when (source) {
            TimelineSource.COMBINED -> combined
            TimelineSource.TOURNAMENTS -> tournaments
            TimelineSource.FORCES_LISTS -> null
        } ?: return this
        // Any selected payload sets includesTournaments to true, for COMBINED as well as
        // TOURNAMENTS.
        return copy(
            movers = selected.movers,
            status = selected.status,
            daysUntilScored = selected.daysUntilScored,
            window = selected.window,
            performanceMovers = selected.performanceMovers,
            sourceBreakdown = selected.sources,
            includesTournaments = true,
        )
    }

    val milestoneStatus: MilestoneStatus get() = MilestoneStatus.from(status)

    /** [effectiveDate] when it is set, else [date]. */
    val anchorDate: String get() = if (effectiveDate.isNotBlank()) effectiveDate else date

    /**
     * 0.0–1.0 fraction of the measurement window elapsed: days since
     * [anchorDate] over those days plus [daysUntilScored]. Null when there is
     * no remaining-day count or [anchorDate] can't be parsed.
     */
    fun measuringProgress(today: LocalDate): Float? {
        val remaining = daysUntilScored ?: return null
        val anchor = runCatching { LocalDate.parse(anchorDate) }.getOrNull() ?: return null
        // An anchor after today counts as zero elapsed days rather than a negative share.
        val elapsed = anchor.daysUntil(today).coerceAtLeast(0)
        val total = elapsed + remaining.coerceAtLeast(0)
        // Both counts are zero or less here, as when scoring is due today with an anchor of today.
        // The window counts as finished, and the division below can't hit zero.
        if (total <= 0) return 1f
        // For example, an anchor 10 days ago with 5 days remaining gives 10 / 15 ≈ 0.67.
        return (elapsed.toFloat() / total).coerceIn(0f, 1f)
    }

    /**
     * Today's date comes from the device time zone, so the result can change at local midnight.
     */
    fun measuringProgressToday(): Float? =
        measuringProgress(Clock.System.todayIn(TimeZone.currentSystemDefault()))

    val milestoneKind: MilestoneKind get() = MilestoneKind.from(kind)
}
