/*
 * Serializable release record; tag and name are required, while publish time and assets default to
 * empty.
 */
package com.selvivia.forcescore.viewmodels

import kotlinx.serialization.Serializable

@Serializable
data class GitHubRelease(
    val tag_name: String,
    val name: String,
    val published_at: String = "",
    val assets: List<GitHubAsset> = emptyList()
)
