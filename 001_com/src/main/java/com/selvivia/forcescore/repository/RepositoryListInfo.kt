/*
 * Holds a repository list's header fields and narrows its repositories with a case-insensitive
 * substring search on names.
 */
package com.selvivia.forcescore.repository

data class RepositoryListInfo(
    val name: String,
    val description: String,
    val discordUrl: String,
    val websiteUrl: String,
    val repositories: List<RepositoryInfo>
) {
    fun filter(searchString: String): List<RepositoryInfo> {
        // An empty query returns the whole list; a blank query such as " " still filters.
        if (searchString.isEmpty()) return repositories
        val query = searchString.lowercase()
        // Only names are matched, so "Core" matches a repository named "ForcesCore" but never
        // matches descriptions.
        return repositories.filter { it.name.lowercase().contains(query) }
    }
}
