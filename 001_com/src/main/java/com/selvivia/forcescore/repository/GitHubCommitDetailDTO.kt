/*
 * Commit details; GitHubCommitDTO reads the committer date, or else the author date, as the commit
 * time.
 */
package com.selvivia.forcescore.repository

import kotlinx.serialization.Serializable

/**
 * Defaults let the message, author or committer fields be absent from the input.
 */
@Serializable
internal data class GitHubCommitDetailDTO(
    val message: String = "",
    val author: GitHubCommitPersonDTO? = null,
    val committer: GitHubCommitPersonDTO? = null,
)
