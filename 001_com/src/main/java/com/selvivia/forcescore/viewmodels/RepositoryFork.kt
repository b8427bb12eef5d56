/*
 * Immutable value naming a GitHub fork, with an optional summary, tag or branch.
 */
package com.selvivia.forcescore.viewmodels

data class RepositoryFork(
    val displayName: String,
    val githubUrl: String,
    val summary: String = "",
    val tag: String? = null,
    val branch: String? = null,
)
