package com.selvivia.forcescore.repository

/**
 * githubUrl and commitSha default to empty strings, and version may contain '/' until
 * withSanitizedVersion is applied.
 */
data class RepositoryInfo(
    val id: String,
    val name: String,
    val description: String,
    val lastUpdated: String,
    val version: String,
    val indexUrl: String,
    val archived: Boolean,
    val githubUrl: String = "",
    val commitSha: String = ""
) {
    /**
     * Returns a copy with a filesystem-safe [version].
     *
     * Every `/` is replaced with `-` so the version can be used as a single
     * directory name; a blank result falls back to `"latest"`.
     */
    fun withSanitizedVersion(): RepositoryInfo =
        copy(version = version.replace("/", "-").ifBlank { "latest" })
}
