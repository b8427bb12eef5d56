package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.repository.RepositoryTracking
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemStatus
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

/**
 * Curated list of game systems and the GitHub repositories (plus any curated
 * forks) that provide their data. Also matches installed repositories back to
 * their catalog entries.
 */
object GameSystemCatalog {

    /** Curated catalog. */
    val all: List<GameSystemRepository> = listOf(
        GameSystemRepository(
            id = "wh40k-11e",
            displayName = "Warhammer 40,000 11th Edition",
            githubUrl = "https://github.com/BSData/wh40k-11e",
            gameSystem = GameSystem.warhammer40k11thEdition,
            description = "Grimdark battles in the 41st millennium"
        ),
        GameSystemRepository(
            id = "wh40k-10e",
            displayName = "Warhammer 40,000 10th Edition",
            githubUrl = "https://github.com/BSData/wh40k-10e",
            gameSystem = GameSystem.warhammer40k10thEdition,
            description = "Grimdark battles in the 41st millennium",
            forks = listOf(
                RepositoryFork(
                    displayName = "maintainer-foxtrot",
                    githubUrl = "https://github.com/maintainer-foxtrot/wh40k-10e",
                    summary = "Community fork (LF branch) — the data used by the ListForge app.",
                    branch = "LF"
                )
            )
        ),
        GameSystemRepository(
            id = "Warhammer-40-000-4th-Edition-for-NewRecruit",
            displayName = "Warhammer 40,000 4th Edition",
            githubUrl = "https://github.com/maintainer-alpha/Warhammer-40-000-4th-Edition-for-NewRecruit",
            gameSystem = GameSystem.warhammer40k4thEdition,
            description = "Classic grimdark battles of the 41st millennium (2004)"
        ),
        GameSystemRepository(
            id = "wh40k-2nd-edition",
            displayName = "Warhammer 40,000 2nd Edition",
            githubUrl = "https://github.com/BSData/wh40k-2nd-edition",
            gameSystem = GameSystem.warhammer40k2ndEdition,
            description = "Classic grimdark battles of the 41st millennium (1993)"
        ),
        GameSystemRepository(
            id = "age-of-sigmar-4th",
            displayName = "Age of Sigmar 4th Edition",
            githubUrl = "https://github.com/BSData/age-of-sigmar-4th",
            gameSystem = GameSystem.warhammerAgeOfSigmar4thEdition,
            description = "Fantasy battles in the Mortal Realms",
            // Update checks follow commits for this repository.
            tracking = RepositoryTracking.COMMITS
        ),
        GameSystemRepository(
            id = "warhammer-age-of-sigmar",
            displayName = "Age of Sigmar 3rd Edition",
            githubUrl = "https://github.com/BSData/warhammer-age-of-sigmar",
            gameSystem = GameSystem.warhammerAgeOfSigmar,
            description = "Fantasy battles in the Mortal Realms (3rd Edition)"
        ),
        GameSystemRepository(
            id = "warhammer-age-of-sigmar-warcry",
            displayName = "Warcry",
            githubUrl = "https://github.com/BSData/warhammer-age-of-sigmar-warcry",
            gameSystem = GameSystem.warcry,
            description = "Skirmish battles in the Mortal Realms"
        ),
        GameSystemRepository(
            id = "TrenchCrusade",
            displayName = "Trench Crusade",
            githubUrl = "https://github.com/maintainer-bravo/TrenchCrusade",
            gameSystem = GameSystem.trenchCrusade,
            description = "Grimdark skirmish in a war-torn alternate history"
        ),
        GameSystemRepository(
            id = "starcraftTMG-NR",
            displayName = "Starcraft: The Miniature Game",
            githubUrl = "https://github.com/maintainer-charlie/starcraftTMG-NR",
            gameSystem = GameSystem.starcraft,
            description = "Skirmish combat in the Koprulu sector"
        ),
        GameSystemRepository(
            id = "mordheim",
            displayName = "Mordheim",
            githubUrl = "https://github.com/BSData/mordheim",
            gameSystem = GameSystem.mordheim,
            description = "Skirmish warfare in the ruined City of the Damned"
        ),
        GameSystemRepository(
            id = "bloodbowl",
            displayName = "Blood Bowl",
            githubUrl = "https://github.com/BSData/bloodbowl",
            gameSystem = GameSystem.bloodBowl,
            description = "Fantasy football in the Warhammer world"
        ),
        GameSystemRepository(
            id = "bloodbowl-third-season",
            displayName = "Blood Bowl 3rd Season Edition",
            githubUrl = "https://github.com/BSData/bloodbowl-third-season",
            gameSystem = GameSystem.bloodBowl3rdEdition,
            description = "Third Season rules — the current Blood Bowl ruleset"
        ),
        GameSystemRepository(
            id = "wh40k-killteam",
            displayName = "Kill Team",
            githubUrl = "https://github.com/BSData/wh40k-killteam",
            gameSystem = GameSystem.killTeam3rdEdition,
            description = "Elite squad-based combat in the 41st millennium"
        ),
        GameSystemRepository(
            id = "horus-heresy-3rd-edition",
            displayName = "The Horus Heresy 3rd Edition",
            githubUrl = "https://github.com/BSData/horus-heresy-3rd-edition",
            gameSystem = GameSystem.warhammerTheHorusHeresy3rdEdition,
            description = "Epic battles in a time of Heresy"
        ),
        GameSystemRepository(
            id = "Horus-Heresy-Legions-Imperialis",
            displayName = "Legions Imperialis",
            githubUrl = "https://github.com/BSData/Horus-Heresy-Legions-Imperialis",
            gameSystem = GameSystem.warhammerLegionsImperialis,
            description = "Epic-scale battles during the Horus Heresy"
        ),
        GameSystemRepository(
            id = "aeronautica-imperialis",
            displayName = "Aeronautica Imperialis",
            githubUrl = "https://github.com/BSData/aeronautica-imperialis",
            gameSystem = GameSystem.aeronauticaImperialis,
            description = "Aerial combat in the 41st millennium"
        ),
        GameSystemRepository(
            id = "battlefleetgothic",
            displayName = "Battlefleet Gothic",
            githubUrl = "https://github.com/BSData/battlefleetgothic",
            gameSystem = GameSystem.battlefleetGothic,
            description = "Space naval combat in the 41st millennium"
        ),
        GameSystemRepository(
            id = "bushido",
            displayName = "Bushido: Risen Sun",
            githubUrl = "https://github.com/BSData/bushido",
            gameSystem = GameSystem.bushido,
            description = "Samurai skirmish in the Jwar Isles (GCT Studios)"
        ),
        GameSystemRepository(
            id = "dropfleet-commander-2024",
            displayName = "Dropfleet Commander",
            githubUrl = "https://github.com/BSData/dropfleet-commander-2024",
            gameSystem = GameSystem.dropfleetCommander,
            description = "Orbital fleet battles over contested worlds (TTCombat)"
        ),
        GameSystemRepository(
            id = "at-2018",
            displayName = "Adeptus Titanicus",
            githubUrl = "https://github.com/BSData/at-2018",
            gameSystem = GameSystem.adeptusTitanicus,
            description = "God-machine battles with towering Titans"
        ),
        GameSystemRepository(
            id = "middle-earth-v2-War-of-the-Rohirrim",
            displayName = "Middle-earth: War of the Rohirrim",
            githubUrl = "https://github.com/maintainer-delta/middle-earth-v2-War-of-the-Rohirrim",
            gameSystem = GameSystem.middleEarthWarOfTheRohirrim,
            description = "Epic battles in Middle-earth during the War of the Rohirrim"
        ),
        GameSystemRepository(
            id = "the-old-world",
            displayName = "Warhammer: The Old World",
            githubUrl = "https://github.com/maintainer-echo/Warhammer-The-Old-World",
            gameSystem = GameSystem.warhammerTheOldWorld,
            description = "Classic fantasy battles in the Warhammer Old World"
        )
    )

    /** Lookup by repository id. */
    fun byId(repositoryId: String): GameSystemRepository? =
        all.firstOrNull { it.id == repositoryId }

    /**
     * Curated entries the user can install: the game system (if resolved) is
     * enabled and supports composing or research.
     */
    val available: List<GameSystemRepository>
        get() = all.filter { repo ->
            val gs = GameSystemUtils.gameSystemFromAssociatedRepo(repo.id)
            // An id that resolves to no game system falls to the else branch and stays in the
            // list. Only a resolved system can be filtered out.
            when {
                // A resolved but disabled game system is hidden, whatever support it declares.
                gs != null && !GameSystemUtils.isGameSystemEnabled(gs) -> false
                // Record-only entries are excluded from the "browse catalog" picker.
                gs != null &&
                    gs.composingSupport == GameSystemStatus.unsupported &&
                    gs.researchSupport == GameSystemStatus.unsupported -> false
                else -> true
            }
        }

    // -----------------------------------------------------------------------
    // Installed-repository matching
    // -----------------------------------------------------------------------

    /**
     * Normalise a GitHub URL for equality: trim whitespace, strip trailing
     * slashes, drop a trailing `.git` suffix and lowercase. Used instead of
     * string equality so that cosmetic differences ("https://github.com/BSData/
     * bloodbowl" vs "…/bloodbowl.git" vs "…/bloodbowl/") don't cause false
     * misses when comparing the installed row's stored githubUrl against our
     * canonical catalog entry.
     */
    private fun normaliseUrl(url: String): String =
        url.trim().trimEnd('/').removeSuffix(".git").lowercase()

    /**
     * Look up the GameSystemRepository entry whose canonical (or forked) URL
     * matches [githubUrl] after normalisation. Returns null for a null or blank
     * URL, or when no entry matches.
     */
    fun entryForGithubUrl(githubUrl: String?): GameSystemRepository? {
        // A null or blank URL never takes part in URL matching. Callers such as matchesInstalled
        // then fall through to name-based matching.
        if (githubUrl.isNullOrBlank()) return null
        val wanted = normaliseUrl(githubUrl)
        // The first entry in catalog order wins, so if two entries share a URL, the earlier one
        // takes it. Fork URLs resolve to the entry that lists them, and the fork's branch plays no
        // part in the match.
        return all.firstOrNull { entry ->
            normaliseUrl(entry.githubUrl) == wanted ||
                entry.forks.any { normaliseUrl(it.githubUrl) == wanted }
        }
    }

    /**
     * Resolve update-check mode for a repository by its GitHub URL, using [all]
     * entries and their forks (normalised like [entryForGithubUrl]).
     */
    fun trackingForGithubUrl(githubUrl: String?): RepositoryTracking? =
        entryForGithubUrl(githubUrl)?.tracking

    /**
     * True when an installed repository row maps to this catalog entry.
     *
     * When the stored [RepositoryGameSystem.repository] GitHub URL matches a
     * catalog entry (its [GameSystemRepository.githubUrl] or any listed fork),
     * that entry decides the result.
     *
     * Otherwise the row is matched by game system name, except for entries whose
     * game system is a discovery-only alias, which never match this way.
     */
    fun matchesInstalled(
        entry: GameSystemRepository,
        installed: RepositoryGameSystem
    ): Boolean {
        // A URL match decides the result outright. A row whose URL belongs to another entry
        // returns false here even if its game system name would match this entry. A fork URL
        // counts as its parent entry's URL.
        val matchedByUrl = entryForGithubUrl(installed.repository.githubUrl)
        // Matching compares ids, so equal game systems under different entries do not count as a
        // match once the URL has picked an entry.
        if (matchedByUrl != null) return matchedByUrl.id == entry.id

        // Discovery-only alias entries can match only by URL. A row reaching this point never maps
        // to them.
        if (entry.gameSystem.isDiscoveryOnlyAlias) return false

        // The stored game system name is preferred for resolving, with the row's display name as
        // fallback when that name is null.
        val repoName = installed.gameSystemName ?: installed.displayName
        // Either an exact match of the stored name against the entry's game system display name,
        // or the resolved name equal to the entry's game system, is enough.
        return installed.gameSystemName == entry.gameSystem.displayName ||
                GameSystemUtils.gameSystemFromAssociatedRepo(repoName) == entry.gameSystem
    }

    /**
     * Picker row title for an installed repo. Uses the curated catalog
     * [GameSystemRepository.displayName] when the stored URL matches an entry
     * whose game system is a discovery-only alias; otherwise the resolved game
     * system's display name, falling back to the installed row's display name.
     */
    fun pickerTitle(installed: RepositoryGameSystem): String {
        // Uses the same URL lookup as matchesInstalled, so the title follows the same entry the
        // row is matched to.
        val matched = entryForGithubUrl(installed.repository.githubUrl)
        // Only alias entries take their title from the catalog. Every other URL match still goes
        // through name resolution below.
        if (matched != null && matched.gameSystem.isDiscoveryOnlyAlias) {
            // Returns the curated catalog name in place of the resolved game system's display
            // name.
            return matched.displayName
        }
        // Uses the same name fallback chain as matchesInstalled, stored game system name first and
        // then the row's display name.
        val resolved = GameSystemUtils.gameSystemFromAssociatedRepo(
            installed.gameSystemName ?: installed.displayName
        )
        // When the name does not resolve to a game system, the installed row's own display name is
        // shown unchanged.
        return resolved?.displayName ?: installed.displayName
    }

    /**
     * Return the installed row matching this catalog entry, or null if it
     * isn't installed. Thin wrapper over [matchesInstalled] — use that
     * directly if you need the boolean only.
     */
    fun installedEntryFor(
        entry: GameSystemRepository,
        installed: List<RepositoryGameSystem>
    ): RepositoryGameSystem? = installed.firstOrNull { matchesInstalled(entry, it) }
    /** True when [version] follows a branch (commits) rather than a release. */
    fun isBranchTracking(version: String): Boolean = com.selvivia.forcescore.repository.RepositoryVersionHistory.usesCommits(version)
}
