/*
 * Serializable commit payload; a missing sha becomes empty, but commit detail is required.
 */
package com.selvivia.forcescore.viewmodels

import kotlinx.serialization.Serializable

@Serializable
data class GitHubCommitResponse(
    val sha: String = "",
    val commit: GitHubCommitDetail
)
