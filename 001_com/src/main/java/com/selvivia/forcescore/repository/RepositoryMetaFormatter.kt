package com.selvivia.forcescore.repository

import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Format/parse utilities for the `.forces-meta` key-value file.
 *
 * Format (simple key=value, one per line):
 * ```
 * commitSha=abc123def456
 * githubUrl=https://github.com/owner/repo/tree/branch/path
 * lastUpdated=1740000000000
 * ```
 *
 * For embedded installs the commitSha starts with [EMBEDDED_COMMIT_PREFIX].
 */
object RepositoryMetaFormatter {

    const val FILE_NAME = ".forces-meta"

    const val KEY_COMMIT_SHA = "commitSha"
    const val KEY_GITHUB_URL = "githubUrl"
    const val KEY_LAST_UPDATED = "lastUpdated"
    const val KEY_PUBLISHED_AT = "publishedAt"

    /** Prefix used in commitSha values for embedded (bundled) installs. */
    const val EMBEDDED_COMMIT_PREFIX = "embedded-"

    /**
     * Returns true when the parsed meta content indicates an embedded install
     * rather than a GitHub download. Uses the "embedded-" prefix on commitSha.
     */
    fun isEmbeddedInstall(metaContent: String): Boolean {
        val parsed = parse(metaContent)
        // A missing commitSha key yields false rather than an error.
        return parsed[KEY_COMMIT_SHA]?.startsWith(EMBEDDED_COMMIT_PREFIX) == true
    }

    fun format(
        commitSha: String,
        githubUrl: String,
        lastUpdatedMs: Long
    ): String = buildString {
        appendLine("$KEY_COMMIT_SHA=$commitSha")
        appendLine("$KEY_GITHUB_URL=$githubUrl")
        appendLine("$KEY_LAST_UPDATED=$lastUpdatedMs")
    }

    /** Four-arg overload — the [publishedAtMs] line is omitted when null. */
    fun format(
        commitSha: String,
        githubUrl: String,
        lastUpdatedMs: Long,
        publishedAtMs: Long?
    ): String = buildString {
        // The three-argument output ends with a newline, so the publishedAt line starts on its own
        // line.
        append(format(commitSha, githubUrl, lastUpdatedMs))
        publishedAtMs?.let { appendLine("$KEY_PUBLISHED_AT=$it") }
    }

    /** Parses the ISO-8601 [iso] into epoch ms, or returns null for null / blank / malformed input. */
    @OptIn(ExperimentalTime::class)
    fun parseIsoToEpochMs(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        // Any parse failure becomes null instead of throwing.
        return runCatching { Instant.parse(iso).toEpochMilliseconds() }.getOrNull()
    }

    fun parse(content: String): Map<String, String> {
        // Duplicate keys keep the last value; the empty line after the final newline is skipped.
        return content.lines()
            .mapNotNull { line ->
                val idx = line.indexOf('=')
                // Splits at the first '=', so values may contain '=' ("githubUrl=a=b" gives
                // "a=b"); lines without '=' or with an empty key are dropped.
                if (idx > 0) line.substring(0, idx) to line.substring(idx + 1)
                else null
            }
            .toMap()
    }
}
