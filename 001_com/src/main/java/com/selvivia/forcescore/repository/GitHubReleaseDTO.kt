/*
 * Holds one release record as decoded by kotlinx.serialization, then maps it field by field into
 * the GitHubRelease model, so snake_case JSON naming stays confined to this type.
 */
package com.selvivia.forcescore.repository

import kotlinx.serialization.Serializable

/**
 * Property names act as JSON keys, so the snake_case names match the input as they stand;
 * properties without defaults must be present or decoding fails.
 */
@Serializable
data class GitHubReleaseDTO(
    val id: Long,
    val tag_name: String,
    val name: String,
    val body: String = "",
    val published_at: String,
    val created_at: String = "",
    val zipball_url: String,
    val tarball_url: String,
    val target_commitish: String = "",
    val prerelease: Boolean = false,
    val draft: Boolean = false,
    val html_url: String = ""
) {
    /**
     * Copies every field one-to-one under camelCase names without transforming values, so
     * defaulted values pass through unchanged.
     */
    fun toGitHubRelease() = GitHubRelease(
        id = id,
        tagName = tag_name,
        name = name,
        body = body,
        publishedAt = published_at,
        createdAt = created_at,
        zipballUrl = zipball_url,
        tarballUrl = tarball_url,
        targetCommitish = target_commitish,
        prerelease = prerelease,
        draft = draft,
        htmlUrl = html_url
    )
}
