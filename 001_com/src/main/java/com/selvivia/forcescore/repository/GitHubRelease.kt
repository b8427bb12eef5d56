/*
 * Holds one release's metadata as immutable values; body, createdAt, targetCommitish and htmlUrl
 * default to empty text, and prerelease and draft default to false.
 */
package com.selvivia.forcescore.repository

data class GitHubRelease(
    val id: Long,
    val tagName: String,
    val name: String,
    val body: String = "",
    val publishedAt: String,
    val createdAt: String = "",
    val zipballUrl: String,
    val tarballUrl: String,
    val targetCommitish: String = "",
    val prerelease: Boolean = false,
    val draft: Boolean = false,
    val htmlUrl: String = ""
) {
    /**
     * Only one lowercase leading v is stripped, so "vv2" gives "v2" and "V2" stays unchanged.
     */
    companion object {
        /** The release's version: its tag without a leading "v" ("v1.2.3" -> "1.2.3"). */
        fun extractVersionFromTag(release: GitHubRelease): String = release.tagName.removePrefix("v")
    }
}
