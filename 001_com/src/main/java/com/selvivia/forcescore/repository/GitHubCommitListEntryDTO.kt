/*
 * Serializable commit-list entry that toGitHubCommit flattens into a GitHubCommit.
 */
package com.selvivia.forcescore.repository

import kotlinx.serialization.Serializable

@Serializable
internal data class GitHubCommitListEntryDTO(
    val sha: String,
    val commit: GitHubCommitDetailDTO,
) {
    fun toGitHubCommit() = GitHubCommit(
        sha = sha,
        message = commit.message,
        date = commit.author?.date ?: commit.committer?.date ?: "",
        author = commit.author?.name ?: "",
    )
}
