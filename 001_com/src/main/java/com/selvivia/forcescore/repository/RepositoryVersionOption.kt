package com.selvivia.forcescore.repository

/**
 * One entry in the per-installed-app version picker: either a repository
 * release tag or a commit.
 *
 * @property id Stable row id (tag name or commit sha).
 * @property label Short header (tag or abbreviated sha).
 * @property tag Non-null only on release-backed rows.
 * @property commitSha Non-null only on commit-backed rows.
 * @property isInstalled Marks the row matching the installed version/commit.
 */
data class RepositoryVersionOption(
    val id: String,
    val label: String,
    val detail: String,
    val tag: String? = null,
    val commitSha: String? = null,
    val isInstalled: Boolean = false,
)
