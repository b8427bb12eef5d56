package com.selvivia.forcescore.repository

import kotlinx.datetime.LocalDate

/**
 * Builds the per-installed-app version menu.
 *
 * Releases are listed as fetched, skipping drafts. Commits are sampled by recency:
 * the first [COMMIT_DENSE_ROWS] each get a row; commits up to [WEEKLY_WINDOW_DAYS]
 * days older than the newest collapse to one row per week, and anything older to
 * one row per month, newest-first.
 */
object RepositoryVersionHistory {

    /** How many releases to fetch for release-tracked installs. */
    const val RELEASE_LIMIT = 10

    /** How many commits to fetch for commit-tracked installs. */
    const val COMMIT_LIMIT = 240

    /** The newest this many commits each get their own row. */
    const val COMMIT_DENSE_ROWS = 10

    /** Commits up to this many days older than the newest collapse to one row per week. */
    const val WEEKLY_WINDOW_DAYS = 60

    /** Installed version value that means "track the latest commit". */
    const val LATEST = "latest"

    /**
     * Indices into [dates] (newest first, parallel to the raw commit list) to show
     * as menu rows — a recency-bucketed sample, not the whole fetched window.
     *
     * The newest [COMMIT_DENSE_ROWS] commits each get a row, commits up to
     * [WEEKLY_WINDOW_DAYS] days older than the newest collapse to one row per
     * seven-day week (newest in the bucket), and everything older to one row per
     * calendar month (newest in the bucket). Assumes newest-first ordering.
     */
    fun commitIndices(dates: List<LocalDate?>): List<Int> {
        if (dates.isEmpty()) return emptyList()
        // The dense rows are kept even when their dates are null. If no date parses at all, only
        // these rows are returned.
        val keep = (0 until minOf(COMMIT_DENSE_ROWS, dates.size)).toMutableList()

        // Bucket by distance from the newest dated commit, not from today.
        val newest = dates.firstOrNull { it != null }?.toEpochDays() ?: return keep

        // The sentinel never equals a real week number, so the first commit in the weekly window
        // always gets a row.
        var currentWeek = Long.MIN_VALUE
        var currentMonth: Pair<Int, Int>? = null
        for (index in COMMIT_DENSE_ROWS until dates.size) {
            // Undated commits past the dense run never get a row here.
            val day = dates[index] ?: continue
            val ageDays = newest - day.toEpochDays()
            // An age of exactly WEEKLY_WINDOW_DAYS still counts as weekly.
            if (ageDays <= WEEKLY_WINDOW_DAYS) {
                // Days of the same week share a floor-divided week number.
                val week = day.toEpochDays().floorDiv(7L)
                // Weeks are fixed seven-day blocks counted from epoch day 0, not calendar weeks.
                // Days 14 and 20 fall in week 2, and day 21 starts week 3.
                if (week != currentWeek) {
                    keep += index
                    currentWeek = week
                }
            } else {
                // The key includes the year, so the same month in different years gives separate
                // rows.
                val month = day.year to day.monthNumber
                if (month != currentMonth) {
                    keep += index
                    currentMonth = month
                }
            }
        }
        return keep
    }

    /** How many entries to fetch: commit history for commit-tracked installs, releases otherwise. */
    fun limitFor(installedVersion: String?): Int =
        if (usesCommits(installedVersion)) COMMIT_LIMIT else RELEASE_LIMIT

    /**
     * The first day of each of the [count] calendar months at or before the month
     * containing [oldestFetched], newest first.
     */
    fun monthAnchors(oldestFetched: LocalDate, count: Int = MONTHLY_ANCHORS): List<LocalDate> {
        var year = oldestFetched.year
        var month = oldestFetched.monthNumber
        // Stepping back from month 1 wraps to month 12 of the year before. A count of 0 gives an
        // empty list, and a negative count makes List throw.
        return List(count) {
            val anchor = LocalDate(year, month, 1)
            month -= 1
            if (month == 0) {
                month = 12
                year -= 1
            }
            anchor
        }
    }

    /** Default number of month anchors. */
    const val MONTHLY_ANCHORS = 6

    /**
     * Turns anchor commits into menu options, skipping any whose sha is already
     * among [alreadyShown] or repeated earlier in [anchors].
     */
    fun anchorOptions(
        anchors: List<GitHubCommit>,
        alreadyShown: List<RepositoryVersionOption>,
        installedCommitSha: String?,
    ): List<RepositoryVersionOption> {
        // Seeding with the shown ids means set.add returns false for anchors already shown or
        // already seen earlier.
        val seen = alreadyShown.map { it.id }.toMutableSet()
        return anchors.mapNotNull { anchor ->
            if (!seen.add(anchor.sha)) return@mapNotNull null
            RepositoryVersionOption(
                id = anchor.sha,
                label = anchor.sha.take(7),
                detail = listOfNotNull(formatDate(anchor.date), anchor.title.takeIf { it.isNotEmpty() })
                    .joinToString(" · "),
                commitSha = anchor.sha,
                isInstalled = installedCommitSha != null && anchor.sha == installedCommitSha,
            )
        }
    }

    /** The calendar day of an ISO-8601 timestamp, or null when unparseable. */
    fun dayOf(iso: String): LocalDate? =
        formatDate(iso)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /**
     * A blank, missing or "latest" installed version means the install tracks commits rather than
     * a release.
     */
    fun usesCommits(installedVersion: String?): Boolean =
        installedVersion.isNullOrBlank() || installedVersion == LATEST

    fun installedLabel(installedVersion: String?, commitSha: String?): String {
        val sha = commitSha?.trim().orEmpty()
        return when {
            // The short sha wins only for commit-tracked installs. Release-tracked installs show
            // their version even when a sha is known.
            usesCommits(installedVersion) && sha.isNotEmpty() -> sha.take(7)
            !installedVersion.isNullOrBlank() -> installedVersion
            else -> "latest"
        }
    }

    fun fromReleases(
        releases: List<GitHubRelease>,
        installedVersion: String?,
    ): List<RepositoryVersionOption> =
        releases.filterNot { it.draft }.map { release ->
            val name = release.name.trim().takeIf { it.isNotEmpty() && it != release.tagName }
            RepositoryVersionOption(
                id = release.tagName,
                label = release.tagName,
                detail = listOfNotNull(
                    formatDate(release.publishedAt),
                    name,
                    "pre-release".takeIf { release.prerelease },
                ).joinToString(" · "),
                tag = release.tagName,
                isInstalled = installedVersion?.let {
                    // A tag with slashes matches an installed version that has dashes in their
                    // place. A null installed version never matches.
                    release.tagName.replace("/", "-") == it
                } ?: false,
            )
        }

    fun fromCommits(
        commits: List<GitHubCommit>,
        installedCommitSha: String?,
    ): List<RepositoryVersionOption> {
        // Recency-bucketed sample of the fetched window (see [commitIndices]).
        val shown = commitIndices(commits.map { dayOf(it.date) }).toMutableSet()

        // Always include the installed commit when it is in the fetched window.
        val installedIndex = commits.indexOfFirst { installedCommitSha != null && it.sha == installedCommitSha }
        // The set prevents a duplicate row when the installed commit is already in the sample.
        if (installedIndex >= 0) shown += installedIndex

        // Sorting restores newest-first order. The index is also the count of commits back from
        // the newest fetched commit.
        return shown.sorted().map { index ->
            val commit = commits[index]
            RepositoryVersionOption(
                id = commit.sha,
                label = commit.sha.take(7),
                // Rows past the dense run note how many commits back they sit.
                detail = listOfNotNull(
                    formatDate(commit.date),
                    "$index commits back".takeIf { index >= COMMIT_DENSE_ROWS },
                    commit.title.takeIf { it.isNotEmpty() },
                ).joinToString(" · "),
                commitSha = commit.sha,
                isInstalled = installedCommitSha != null && commit.sha == installedCommitSha,
            )
        }
    }

    fun formatDate(iso: String): String? {
        val trimmed = iso.trim()
        // Only a value shaped like yyyy-MM-dd is cut to its first ten characters. Any other value
        // is returned whole after trimming, and a blank value gives null.
        return trimmed.ifEmpty { null }?.let { value ->
            if (value.length >= 10 && value[4] == '-' && value[7] == '-') value.substring(0, 10) else value
        }
    }
}
