package com.selvivia.forcescore.appdatabase.games

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cache.MissionsCacheManager
import com.selvivia.forcesmodels.games.GameWizard
import com.selvivia.forcesmodels.missions.W40k11eMissionPack

/**
 * Computes whether mission data is missing for a game.
 *
 * Supports both:
 * - W40k 11e (mission pack)
 * - AoS 4e (cache-manager data)
 */
object MissionPackNeed {

    /**
     * Each check resolves the stored system string again through GameWizard.
     */
    private fun systemOf(game: GameVO): GameSystem? =
        GameWizard.resolveGameSystem(game.gameSystem)

    private fun is11e(game: GameVO): Boolean =
        systemOf(game) == GameSystem.warhammer40k11thEdition

    private fun isAoS4e(game: GameVO): Boolean =
        systemOf(game) == GameSystem.warhammerAgeOfSigmar4thEdition

    /**
     * Synchronous check. Only covers W40k 11e mission pack state.
     */
    fun forGame(game: GameVO): Boolean {
        // AoS 4e games always give false here. Use forGameSuspending or warningFor to cover them.
        if (!is11e(game)) return false
        return !W40k11eMissionPack.isDownloaded()
    }

    /**
     * Synchronous, W40k-11e-only check for a batch of games.
     */
    fun forGames(games: List<GameVO>): Boolean =
        games.any { is11e(it) } && !W40k11eMissionPack.isDownloaded()

    /**
     * Suspend-aware check that covers both W40k 11e and AoS 4e.
     */
    suspend fun forGameSuspending(
        game: GameVO,
        cacheManager: MissionsCacheManager = MissionsCacheManager()
    ): Boolean {
        if (is11e(game)) return !W40k11eMissionPack.isDownloaded()
        // The default argument creates a new MissionsCacheManager on every call.
        if (isAoS4e(game)) return !cacheManager.hasStoredData(GameSystem.warhammerAgeOfSigmar4thEdition)
        return false
    }

    /**
     * Returns the warning needed for this game, or null if no warning is needed.
     *
     * Checks:
     * - W40k 11e: mission pack
     * - AoS 4e: cache-manager data
     */
    suspend fun warningFor(game: GameVO): MissionDataWarning? =
        warningFor(game, MissionsCacheManager())

    /**
     * Overload that accepts a specific [MissionsCacheManager].
     */
    suspend fun warningFor(
        game: GameVO,
        cacheManager: MissionsCacheManager
    ): MissionDataWarning? {
        // Non-null exactly when forGameSuspending would return true for the same game and cache
        // manager.
        if (is11e(game) && !W40k11eMissionPack.isDownloaded()) {
            return MissionDataWarning.W40k11eMissionPack
        }
        // For AoS 4e the answer is settled here: null when cached data exists.
        if (isAoS4e(game)) {
            return if (!cacheManager.hasStoredData(GameSystem.warhammerAgeOfSigmar4thEdition)) {
                MissionDataWarning.AoS4eBattlePack
            } else null
        }
        // Other systems never get a mission data warning.
        return null
    }
}
