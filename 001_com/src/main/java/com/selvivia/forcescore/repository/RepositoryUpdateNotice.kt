/*
 * Builds the text, link and initial state of a notice telling the user a repository has an update,
 * from an UpdateCheckResult. Wording differs by whether the result tracks a branch or a release.
 * message combines an optional days-behind phrase with an offer sentence. available puts title,
 * message, label and link into a state in the UPDATE_AVAILABLE phase.
 */
package com.selvivia.forcescore.repository

import com.selvivia.forcesmodels.AppCopy
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Presentation helpers for the repository update notice wording. */
internal object RepositoryUpdateNotice {
    /**
     * Milliseconds in one day; daysBehind divides by it with integer division, so partial days are
     * dropped.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1_000L
    private val months = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    fun formatDate(epochMs: Long, timeZone: TimeZone = TimeZone.currentSystemDefault()): String {
        val date = Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(timeZone).date
        // Indexes months by the month's ordinal, where January is 0, giving for example "Mar 5,
        // 2024".
        return "${months[date.month.ordinal]} ${date.day}, ${date.year}"
    }

    /**
     * Gives null when either timestamp is missing or the gap is under one whole day. For example,
     * 36 hours is 129600000 / 86400000 = 1 day, while 20 hours gives 0 and then null. A negative
     * gap also gives null.
     */
    fun daysBehind(installedPublishedAt: Long?, availablePublishedAt: Long?): Int? {
        if (installedPublishedAt == null || availablePublishedAt == null) return null
        return ((availablePublishedAt - installedPublishedAt) / DAY_MS)
            .takeIf { it >= 1 }
            ?.toInt()
    }

    fun title(result: UpdateCheckResult): String =
        if (result.tracksBranch) "Newer data files are available" else "A newer version is available"

    fun message(
        result: UpdateCheckResult,
        installedPublishedAt: Long?,
        formatDate: (Long) -> String,
    ): String {
        val availablePublishedAt = result.availablePublishedAt
        val behind = daysBehind(installedPublishedAt, availablePublishedAt)
            ?.let(AppCopy::repositoryUpdateDaysBehind)
        // Case order matters: the `!!` in the two branch cases is reached only after the first
        // case has ruled out a null date.
        val offer = when {
            result.tracksBranch && availablePublishedAt == null -> "Update to get the latest data files."
            result.tracksBranch && result.currentVersion == "latest" ->
                AppCopy.repositoryUpdateBranchPublished(formatDate(availablePublishedAt!!))
            result.tracksBranch ->
                AppCopy.repositoryUpdateBranchPublishedAfterRelease(formatDate(availablePublishedAt!!))
            availablePublishedAt == null -> AppCopy.repositoryUpdateReleaseAvailable(result.availableVersion)
            else -> AppCopy.repositoryUpdateReleasePublished(result.availableVersion, formatDate(availablePublishedAt))
        }
        // A null days-behind phrase is left out, so the message may be the offer alone.
        return listOfNotNull(behind, offer).joinToString(" ")
    }

    fun updatingLabel(result: UpdateCheckResult): String =
        if (result.tracksBranch) "Updating data files…"
        else AppCopy.repositoryUpdatingToVersion(result.availableVersion)

    /** Release tag page, or for branch tracking a compare view from the installed commit or version. */
    fun whatChangedUrl(result: UpdateCheckResult): String? {
        // Trimming the trailing slash avoids a double slash in the appended path; a blank URL
        // gives no link.
        val base = result.repository.githubUrl?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return null
        if (!result.tracksBranch) return "$base/releases/tag/${result.availableVersion}"
        // Prefers the installed commit, then the current version unless it is "latest"; with
        // neither, no compare link is built.
        val from = result.repository.commitSha?.takeIf { it.isNotBlank() }
            ?: result.currentVersion.takeIf { it != "latest" }
            ?: return null
        return "$base/compare/$from...HEAD"
    }

    fun available(pickerId: String, result: UpdateCheckResult, formatDate: (Long) -> String): RepositoryUpdateNoticeState =
        RepositoryUpdateNoticeState(
            pickerId = pickerId,
            phase = RepositoryUpdateNoticePhase.UPDATE_AVAILABLE,
            title = title(result),
            message = message(result, result.repository.publishedAt, formatDate),
            updatingLabel = updatingLabel(result),
            whatChangedUrl = whatChangedUrl(result),
        )
}
