/*
 * Immutable value describing a repository and the versions it offers.
 */
package com.selvivia.forcescore.viewmodels

data class RepositoryData (
    val id: String,
    val name: String,
    val displayName: String,
    val url: String? = null,
    val versions: List<RepositoryVersionData> = emptyList(),
    val installedLabel: String? = null,
    val publishedAt: Long? = null,
)
