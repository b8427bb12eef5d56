package com.selvivia.forcescore.repository

import com.selvivia.forcesmodels.repository.Repository

/**
 * An in-memory, per-app-run cache of repository update-check results.
 *
 * Remembers each repository/version's last result (or its dismissal) for the lifetime of the
 * process.
 *
 * Keyed on the repository id plus the first version's name and its commit SHA, so a change to
 * any of these misses the cache and checks again.
 */
object RepositoryUpdateCheckSession {
    /**
     * These are plain collections with no locking, so concurrent callers must serialize their own
     * access.
     */
    private val results = mutableMapOf<String, UpdateCheckResult>()

    /**
     * Dismissals are kept apart from results, so remember() never clears a dismissal.
     */
    private val dismissed = mutableSetOf<String>()

    /** Memo key for [repository] + its first version + installed commit SHA. */
    fun key(repository: Repository): String =
        listOf(repository.id, repository.versions.firstOrNull()?.name.orEmpty(), repository.commitSha.orEmpty())
            .joinToString("|")

    /** The cached result for [key], or null if this repository/version hasn't been checked yet. */
    fun cached(key: String): UpdateCheckResult? = results[key]

    /** Caches [result] for [key], replacing any earlier result. */
    fun remember(key: String, result: UpdateCheckResult) {
        results[key] = result
    }

    /** Dismisses the update for [key] for the rest of the process. */
    fun dismiss(key: String) {
        // The key embeds the installed SHA, so a new install gives a new key that is not
        // dismissed.
        dismissed += key
    }

    /** True once [key]'s update has been dismissed. */
    fun isDismissed(key: String): Boolean = key in dismissed

    /** Clears everything. */
    internal fun reset() {
        // Both collections are cleared, so dismissed keys show their updates again.
        results.clear()
        dismissed.clear()
    }
}
