/*
 * Orders, filters, groups, searches and summarises lists of RepositoryData. Each function builds
 * and returns a new list or map, and no state is shared between calls. Sorting ranks repositories
 * by a fixed list of names, then by display name. Grouping and keyword lookup both test name
 * substrings in order, and the first rule that matches wins. Searching also uses that keyword
 * lookup, and getLatestVersions reduces each repository's versions to one name keyed by id.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.RepositoryData

/**
 * Utility class for organizing and filtering repositories.
 * Handles repository sorting, filtering, and grouping operations.
 */
object RepositoryOrganizer {
    
    /**
     * Sort repositories by priority order (10th Edition first, etc.)
     */
    fun sortRepositories(repositories: List<RepositoryData>): List<RepositoryData> {
        // A repository's position in this list is its primary sort key. Names must match exactly,
        // so "wh40k-10e" ranks 0 and any name not listed here ranks after all listed ones.
        val priorityOrder = listOf(
            "wh40k-10e",
            "wh40k-9e",
            "horus-heresy-2e",
            "age-of-sigmar-4th",
            "warhammer-age-of-sigmar",
            "the-old-world",
            "killteam21",
            "wh40k-killteam",
            "warhammer-age-of-sigmar-warcry",
            "middle-earth",
            "aeronautica-imperialis",
            "adeptus-titanicus",
            "battlefleetgothic",
            "bloodbowl2020"
        )
        
        return repositories.sortedWith(
            compareBy(
                { repo ->
                    val index = priorityOrder.indexOf(repo.name)
                    // Unlisted names get Int.MAX_VALUE, so they sort after every listed name. Ties
                    // among them, and duplicate names, fall back to the lowercased display name,
                    // so "alpha" sorts before "Zeta".
                    if (index != -1) index else Int.MAX_VALUE
                },
                { repo -> repo.displayName.lowercase() }
            )
        )
    }
    
    /**
     * Filter repositories to only include those that are supported by the app.
     */
    fun filterSupportedRepositories(repositories: List<RepositoryData>, 
                                   supportChecker: (String) -> Boolean = { 
                                       GameSystemUtils.gameSystemFromAssociatedRepo(it) != null 
                                   }): List<RepositoryData> {
        // The default checker keeps a repository only when GameSystemUtils maps its name to a
        // non-null game system. Callers may pass any other predicate instead.
        return repositories.filter { supportChecker(it.name) }
    }
    
    /**
     * Group repositories by general game system families.
     */
    fun groupRepositoriesByFamily(repositories: List<RepositoryData>): Map<String, List<RepositoryData>> {
        return repositories.groupBy { repo ->
            when {
                // Warhammer 40,000 family
                repo.name.contains("40k") || repo.name.contains("40,000") -> "Warhammer 40,000"
                
                // Branches are tried from top to bottom, so a name matching several rules lands in
                // the first family. For example, "wh40k-killteam" contains "40k" and is grouped as
                // Warhammer 40,000, even though it also contains "kill" and "team".
                repo.name.contains("horus-heresy") -> "The Horus Heresy"
                repo.name.contains("sigmar") -> "Age of Sigmar"
                repo.name.contains("old-world") -> "The Old World"
                repo.name.contains("kill") && repo.name.contains("team") -> "Kill Team"
                repo.name.contains("warcry") -> "Warcry"
                
                // Other games
                repo.name.contains("middle-earth") -> "Middle-earth"
                repo.name.contains("aeronautica") -> "Aeronautica Imperialis"
                repo.name.contains("titanicus") -> "Adeptus Titanicus"
                repo.name.contains("battlefleet") -> "Battlefleet Gothic"
                repo.name.contains("blood") && repo.name.contains("bowl") -> "Blood Bowl"
                
                else -> "Other Systems"
            }
        }
    }
    
    /**
     * Search repositories by name, display name or game system keywords.
     */
    fun searchRepositories(repositories: List<RepositoryData>, query: String): List<RepositoryData> {
        // A blank or whitespace-only query returns the input list itself, unfiltered.
        if (query.isBlank()) return repositories
        
        // The query is lowercased and trimmed but never split, so a multi-word query such as
        // "space marines" must appear as one contiguous substring.
        val searchTerms = query.lowercase().trim()
        
        return repositories.filter { repo ->
            // Search in repository name
            repo.name.lowercase().contains(searchTerms) ||
            // Search in display name
            repo.displayName.lowercase().contains(searchTerms) ||
            // Search in common aliases
            getGameSystemKeywords(repo.name).any { keyword ->
                keyword.lowercase().contains(searchTerms)
            }
        }
    }
    
    /**
     * Get searchable keywords for a game system repository.
     */
    private fun getGameSystemKeywords(repositoryName: String): List<String> {
        val keywords = mutableListOf<String>()
        
        // Always include the repository name in keywords
        keywords.add(repositoryName)
        
        // Only the first matching branch adds aliases. So "wh40k-killteam" gets the 40k aliases
        // but not "kt", and a name matching no branch keeps only its own name.
        when {
            repositoryName.contains("40k") -> {
                keywords.add("40k")
                keywords.add("40000")
                keywords.add("forty thousand")
                keywords.add("space marines")
                keywords.add("imperium")
            }
            repositoryName.contains("sigmar") -> {
                keywords.add("aos")
                keywords.add("sigmar")
                keywords.add("stormcast")
                keywords.add("fantasy")
            }
            repositoryName.contains("horus-heresy") -> {
                keywords.add("heresy")
                keywords.add("30k")
                keywords.add("legions")
                keywords.add("horus")
            }
            repositoryName.contains("old-world") -> {
                keywords.add("fantasy")
                keywords.add("whfb")
                keywords.add("old world")
            }
            repositoryName.contains("kill") && repositoryName.contains("team") -> {
                keywords.add("killteam")
                keywords.add("skirmish")
                keywords.add("kt")
            }
            repositoryName.contains("middle-earth") -> {
                keywords.add("lotr")
                keywords.add("hobbit")
                keywords.add("sbg")
                keywords.add("middle earth")
            }
        }
        
        return keywords
    }
    
    /**
     * Get the latest version for each repository.
     */
    fun getLatestVersions(repositories: List<RepositoryData>): Map<String, String> {
        // Results are keyed by id, so when two repositories share an id, only the later one's
        // entry remains.
        return repositories.associate { repo ->
            val latestVersion = repo.versions.maxByOrNull { version ->
                // Simple version comparison - could be enhanced
                version.name
                    .replace(Regex("[^0-9.]"), "")
                    .split(".")
                    .mapNotNull { it.toIntOrNull() }
                    .fold(0L) { acc, num -> acc * 1000 + num }
            } ?: repo.versions.firstOrNull()
            
            // The fallback to firstOrNull only happens when versions is empty, so it is also null
            // then, and the entry becomes "unknown".
            repo.id to (latestVersion?.name ?: "unknown")
        }
    }
}
