/*
 * Declares a suspending cache contract that saves and returns raw string content per GameSystem
 * for each mission data kind, along with last-update, clearing and validity queries.
 */
package com.selvivia.forcesmodels.cache

import com.selvivia.forcesmodels.GameSystem
import kotlin.time.Instant

/**
 * Cache interface for storing and retrieving Warhammer 40k and Age of Sigmar missions data
 */
interface MissionsCache {
    suspend fun saveW40kPrimaryMissions(content: String, gameSystem: GameSystem)
    /**
     * The nullable result means callers must handle an absent entry for the given system.
     */
    suspend fun getW40kPrimaryMissions(gameSystem: GameSystem): String?
    suspend fun saveW40kSecondaryMissions(content: String, gameSystem: GameSystem)
    suspend fun getW40kSecondaryMissions(gameSystem: GameSystem): String?
    suspend fun saveW40kDeploymentMaps(content: String, gameSystem: GameSystem)
    suspend fun getW40kDeploymentMaps(gameSystem: GameSystem): String?
    suspend fun saveAosBattlePack(content: String, gameSystem: GameSystem)
    suspend fun getAosBattlePack(gameSystem: GameSystem): String?
    suspend fun getLastUpdateTime(gameSystem: GameSystem): Instant?
    suspend fun clearCache(gameSystem: GameSystem)
    /**
     * Unlike clearCache, this takes no GameSystem, so it is not scoped to one system.
     */
    suspend fun clearAllCache()
    suspend fun isCacheValid(gameSystem: GameSystem): Boolean
}
