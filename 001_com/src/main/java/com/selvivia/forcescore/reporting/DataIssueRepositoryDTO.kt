package com.selvivia.forcescore.reporting

import kotlinx.serialization.Serializable

/**
 * Optional repository context carried by a data issue: the repository URL, the
 * version and the commit sha the issue refers to.
 */
@Serializable
data class DataIssueRepositoryDTO(
    val githubUrl: String? = null,
    val version: String? = null,
    val commitSha: String? = null
)
