package com.selvivia.forcesmodels.viewmodels

/**
 * Clears all cached stratagem and faction data.
 */
internal suspend fun StrategemsViewModel.clearCache() {
    // Stratagems are cleared first; if this throws, factions are not cleared.
    repository.clearStratagems()
    repository.clearFactions()
}
