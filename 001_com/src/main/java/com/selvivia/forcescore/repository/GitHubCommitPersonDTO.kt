/*
 * Serializable name and date pair; absent fields decode as empty strings.
 */
package com.selvivia.forcescore.repository

import kotlinx.serialization.Serializable

@Serializable
data class GitHubCommitPersonDTO(
    val name: String = "",
    val date: String = "",
)
