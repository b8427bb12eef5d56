package com.selvivia.forcescore.repository

import kotlinx.serialization.Serializable

@Serializable
internal data class GitHubCommitDTO(
    val sha: String,
    val commit: GitHubCommitDetailDTO? = null,
) {
    /** Commit time in UTC millis; prefers GitHub committer.date, then author.date. */
    val committedAtMs: Long?
        get() {
            // Author date is used only when the committer date is null; if both are null, null is
            // parsed.
            val iso = commit?.committer?.date ?: commit?.author?.date
            return RepositoryMetaFormatter.parseIsoToEpochMs(iso)
        }
}
