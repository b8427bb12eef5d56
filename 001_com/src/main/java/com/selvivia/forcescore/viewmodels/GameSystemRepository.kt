package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.repository.RepositoryTracking
import com.selvivia.forcesmodels.GameSystem

/**
 * Curated record for a single game system the app knows how to index.
 * See [GameSystemCatalog] for the list of entries.
 *
 *   - `id` is the key used by [GameSystemCatalog.byId].
 *   - `gameSystem` is the [GameSystem] enum value this repository provides.
 *   - `displayName` is what the picker UI shows.
 *   - `forks` carries any curated alternative repositories that are matched
 *     to this entry like its own [githubUrl].
 */
data class GameSystemRepository(
    val id: String,
    val displayName: String,
    val githubUrl: String,
    val gameSystem: GameSystem,
    val description: String = "",
    val forks: List<RepositoryFork> = emptyList(),
    /** Update-check mode for this repository; null when not specified. */
    val tracking: RepositoryTracking? = null,
)
