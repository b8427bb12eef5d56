/*
 * Holds a fixed, read-only table that maps exact game system names to a display name and a GitHub
 * repository URL, and answers lookups against it. All three functions read the same private
 * immutable map, so results never change at runtime and the functions can be called in any order.
 * A name must match a key exactly, with no trimming, case folding or partial matching.
 */
package com.selvivia.forcescore.repository

/**
 * Mapping of game system names to their GitHub repository URLs.
 */
object GameSystemRepositories {

    /**
     * Value for one map key; its display name can differ from the key, e.g. a key ending in a
     * version number may display as a spelled-out edition.
     */
    data class GameSystemInfo(
        val displayName: String,
        val githubUrl: String
    )

    /**
     * Built with mapOf, which keeps insertion order, so the thirteen entries are listed in the
     * order declared here; keys are the lookup names and must be unique.
     */
    private val repositories = mapOf(
        // Warhammer 40,000
        "Warhammer 40,000 10th Edition" to GameSystemInfo(
            displayName = "Warhammer 40,000 10th Edition",
            githubUrl = "https://github.com/BSData/wh40k-10e"
        ),

        // Age of Sigmar
        "Age of Sigmar 4.0" to GameSystemInfo(
            displayName = "Age of Sigmar 4th Edition",
            githubUrl = "https://github.com/BSData/age-of-sigmar-4th"
        ),
        "Age of Sigmar 3.2" to GameSystemInfo(
            displayName = "Age of Sigmar 3rd Edition",
            githubUrl = "https://github.com/BSData/warhammer-age-of-sigmar"
        ),
        "Warcry" to GameSystemInfo(
            displayName = "Warcry",
            githubUrl = "https://github.com/BSData/warhammer-age-of-sigmar-warcry"
        ),

        // Blood Bowl
        "Blood Bowl" to GameSystemInfo(
            displayName = "Blood Bowl",
            githubUrl = "https://github.com/BSData/bloodbowl"
        ),

        // Kill Team
        "Warhammer 40,000: Kill Team" to GameSystemInfo(
            displayName = "Kill Team",
            githubUrl = "https://github.com/BSData/wh40k-killteam"
        ),

        // Horus Heresy
        "The Horus Heresy 3rd Edition" to GameSystemInfo(
            displayName = "The Horus Heresy 3rd Edition",
            githubUrl = "https://github.com/BSData/horus-heresy-3rd-edition"
        ),
        "Horus Heresy: Legions Imperialis" to GameSystemInfo(
            displayName = "Legions Imperialis",
            githubUrl = "https://github.com/BSData/Horus-Heresy-Legions-Imperialis"
        ),

        // Old World
        "Warhammer: The Old World" to GameSystemInfo(
            displayName = "Warhammer: The Old World",
            githubUrl = "https://github.com/BSData/Warhammer-The-Old-World"
        ),

        "Battlefleet Gothic: Armada" to GameSystemInfo(
            displayName = "Battlefleet Gothic",
            githubUrl = "https://github.com/BSData/battlefleetgothic"
        ),
        "Aeronautica Imperialis" to GameSystemInfo(
            displayName = "Aeronautica Imperialis",
            githubUrl = "https://github.com/BSData/aeronautica-imperialis"
        ),

        // Older Editions
        "Horus Heresy 1E" to GameSystemInfo(
            displayName = "Horus Heresy 1st Edition",
            githubUrl = "https://github.com/BSData/horus-heresy-1e"
        ),

        // Middle-earth
        "Middle-earth Strategy Battle Game" to GameSystemInfo(
            displayName = "Middle-earth SBG",
            githubUrl = "https://github.com/BSData/middle-earth"
        )
    )

    /**
     * Get the GitHub repository URL for a game system.
     *
     * @param gameSystemName The game system name
     * @return GitHub repository URL, or null if not found
     */
    fun getGitHubUrl(gameSystemName: String): String? {
        // Case-sensitive exact lookup: a name with different spacing, punctuation or casing
        // returns null rather than a close match.
        return repositories[gameSystemName]?.githubUrl
    }

    /**
     * Check if a game system is known.
     */
    fun isKnownGameSystem(gameSystemName: String): Boolean {
        // Every stored value has a non-null URL, so this is true exactly when getGitHubUrl returns
        // non-null for the same name.
        return repositories.containsKey(gameSystemName)
    }

    /**
     * Get all known game system names.
     */
    fun allKnownNames(): List<String> {
        // Returns a new list of the keys in declaration order, not the display names.
        return repositories.keys.toList()
    }
}
