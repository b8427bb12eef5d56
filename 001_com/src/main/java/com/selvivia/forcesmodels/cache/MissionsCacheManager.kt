/*
 * Wraps a MissionsCache with per-game-system logic. The two 40k editions store three CSV strings
 * (deployment maps, primary and secondary missions), and the two Age of Sigmar editions store one
 * battle pack JSON string. Reads and writes pass straight through to the cache. Freshness combines
 * the presence of the stored parts with cache.isCacheValid, while needsRefresh judges age only
 * from the last update time against CACHE_EXPIRY_DAYS. Any other game system counts as having no
 * data.
 */
package com.selvivia.forcesmodels.cache

import com.selvivia.forcesmodels.GameSystem
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Cache manager for missions data.
 * Provides high-level caching operations for mission data.
 */
class MissionsCacheManager(
    private val cache: MissionsCache = MissionsCacheImpl()
) {
    
    companion object {
        /**
         * Used only by needsRefresh, which compares whole days with >=. For example, 6 days 23
         * hours does not need a refresh, but exactly 7 days does.
         */
        const val CACHE_EXPIRY_DAYS = 7
    }
    
    /**
     * Check if cached data is still fresh
     */
    suspend fun hasCachedData(gameSystem: GameSystem): Boolean {
        return when (gameSystem) {
            GameSystem.warhammer40k10thEdition, GameSystem.warhammer40k9thEdition -> {
                // Both lookups run before the null checks
                val deploymentMaps = cache.getW40kDeploymentMaps(gameSystem)
                val primaryMissions = cache.getW40kPrimaryMissions(gameSystem)
                // Data counts as fresh only when both required CSVs exist and the cache reports
                // itself valid. Secondary missions are not checked.
                deploymentMaps != null &&
                primaryMissions != null &&
                cache.isCacheValid(gameSystem)
            }
            GameSystem.warhammerAgeOfSigmar, GameSystem.warhammerAgeOfSigmar4thEdition -> {
                cache.getAosBattlePack(gameSystem) != null &&
                cache.isCacheValid(gameSystem)
            }
            else -> false
        }
    }
    
    /**
     * Check if we have any cached data (even if expired)
     */
    suspend fun hasStoredData(gameSystem: GameSystem): Boolean {
        return when (gameSystem) {
            GameSystem.warhammer40k10thEdition, GameSystem.warhammer40k9thEdition -> {
                // The && short-circuits, so the primary missions lookup is skipped when deployment
                // maps are missing.
                cache.getW40kDeploymentMaps(gameSystem) != null &&
                cache.getW40kPrimaryMissions(gameSystem) != null
            }
            GameSystem.warhammerAgeOfSigmar, GameSystem.warhammerAgeOfSigmar4thEdition -> {
                cache.getAosBattlePack(gameSystem) != null
            }
            else -> false
        }
    }
    
    /**
     * Get cached 40k data including secondary missions
     */
    suspend fun getCached40kData(gameSystem: GameSystem): Triple<String, String, String>? {
        val deploymentMaps = cache.getW40kDeploymentMaps(gameSystem)
        val primaryMissions = cache.getW40kPrimaryMissions(gameSystem)
        // Missing secondary missions become an empty string, so a Triple is still returned when
        // only the two required parts are stored.
        val secondaryMissions = cache.getW40kSecondaryMissions(gameSystem) ?: ""
        
        return if (deploymentMaps != null && primaryMissions != null) {
            Triple(deploymentMaps, primaryMissions, secondaryMissions)
        } else null
    }
    
    /**
     * Get cached AoS data
     */
    suspend fun getCachedAosData(gameSystem: GameSystem): String? {
        return cache.getAosBattlePack(gameSystem)
    }
    
    /**
     * Save 40k data to cache
     */
    suspend fun cache40kData(
        deploymentMapsCsv: String,
        primaryMissionsCsv: String,
        secondaryMissionsCsv: String,
        gameSystem: GameSystem
    ) {
        // The three saves are separate calls, and nothing here undoes earlier saves if a later one
        // throws.
        cache.saveW40kDeploymentMaps(deploymentMapsCsv, gameSystem)
        cache.saveW40kPrimaryMissions(primaryMissionsCsv, gameSystem)
        cache.saveW40kSecondaryMissions(secondaryMissionsCsv, gameSystem)
    }
    
    /**
     * Save AoS data to cache
     */
    suspend fun cacheAosData(battlePackJson: String, gameSystem: GameSystem) {
        cache.saveAosBattlePack(battlePackJson, gameSystem)
    }
    
    /**
     * Clear cached data for a game system
     */
    suspend fun clearCache(gameSystem: GameSystem) {
        cache.clearCache(gameSystem)
    }
    
    /**
     * Clear all cached data
     */
    suspend fun clearAllCache() {
        cache.clearAllCache()
    }
    
    /**
     * Get time since last cache update
     */
    suspend fun getTimeSinceLastUpdate(gameSystem: GameSystem): String {
        // With no recorded update time, this returns "Never" instead of a duration.
        val lastUpdate = cache.getLastUpdateTime(gameSystem) ?: return "Never"
        val now = Clock.System.now()
        val duration = now - lastUpdate
        
        return when {
            // The largest nonzero unit wins, truncated. For example, 1 day 20 hours gives "1 day
            // ago" and 25 minutes gives "25 minutes ago". Anything under a minute, including a
            // negative duration, gives "Just now".
            duration.inWholeDays > 0 -> "${duration.inWholeDays} day${if (duration.inWholeDays > 1) "s" else ""} ago"
            duration.inWholeHours > 0 -> "${duration.inWholeHours} hour${if (duration.inWholeHours > 1) "s" else ""} ago"
            duration.inWholeMinutes > 0 -> "${duration.inWholeMinutes} minute${if (duration.inWholeMinutes > 1) "s" else ""} ago"
            else -> "Just now"
        }
    }
    
    /**
     * Check if cache needs refresh
     */
    suspend fun needsRefresh(gameSystem: GameSystem): Boolean {
        // With no recorded update time, a refresh is always needed.
        val lastUpdate = cache.getLastUpdateTime(gameSystem) ?: return true
        val now = Clock.System.now()
        val duration = now - lastUpdate
        return duration.inWholeDays >= CACHE_EXPIRY_DAYS
    }
}
