package com.selvivia.forcesmodels.cache

import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Service to manage caching of stratagems CSV data.
 */
class StratagemsCacheManager(
    private val cache: StrategemsCache = StratagemsCacheImpl()
) {
    companion object {
        /**
         * Compared against whole elapsed days in needsRefresh.
         */
        const val CACHE_EXPIRY_DAYS = 7
    }
    
    /**
     * Check if valid cached data exists
     */
    suspend fun hasCachedData(): Boolean {
        val factionsCsv = cache.getFactionsCsv()
        val stratagemsCsv = cache.getStratagemsCsv()
        val detachmentsCsv = cache.getDetachmentsCsv()
        
        // All three CSVs must be present before validity is asked; isCacheValid is not consulted
        // otherwise.
        if (factionsCsv == null || stratagemsCsv == null || detachmentsCsv == null) {
            return false
        }
        
        // Check if cache is valid
        return cache.isCacheValid()
    }
    
    /**
     * Get cached data if available
     * @return Triple of (factions CSV, stratagems CSV, detachments CSV) or null if not cached
     */
    suspend fun getCachedData(): Triple<String, String, String>? {
        val factionsCsv = cache.getFactionsCsv()
        val stratagemsCsv = cache.getStratagemsCsv()
        val detachmentsCsv = cache.getDetachmentsCsv()
        
        // Unlike hasCachedData, this never checks isCacheValid or the expiry, so data past its
        // expiry is still returned.
        return if (factionsCsv != null && stratagemsCsv != null && detachmentsCsv != null) {
            Triple(factionsCsv, stratagemsCsv, detachmentsCsv)
        } else {
            null
        }
    }

    /**
     * Get cached factions data if available
     * @return String of factions CSV or null if not cached
     */
    suspend fun getFactionsCsv(): String? {
        return cache.getFactionsCsv()
    }

    /**
     * Get cached stratagems data if available
     * @return String of stratagems CSV or null if not cached
     */
    suspend fun getStratagemsCsv(): String? {
        return cache.getStratagemsCsv()
    }

    /**
     * Caching new data is disabled; this does nothing.
     */
    suspend fun cacheData(factionsCsv: String, stratagemsCsv: String, detachmentsCsv: String) {
    }

    /**
     * Update the last update time.
     */
    suspend fun updateLastUpdateTime() {
        cache.updateLastUpdateTime()
    }
    
    /**
     * Clear all cached data
     */
    suspend fun clearCache() {
        cache.clearCache()
    }
    
    /**
     * Get the time elapsed since last update.
     * @return Human-readable string of time since last update
     */
    suspend fun getTimeSinceLastUpdate(): String {
        val lastUpdate = cache.getLastUpdateTime() ?: return "Never"
        
        val now = Clock.System.now()
        val duration = now - lastUpdate
        
        // A negative duration, from a last update time later than now, fails every branch and
        // reads "Just now".
        return when {
            // Each unit is truncated, so 90 minutes reads "1 hour ago"; the plural "s" appears
            // only for counts above 1.
            duration.inWholeDays > 0 -> "${duration.inWholeDays} day${if (duration.inWholeDays > 1) "s" else ""} ago"
            duration.inWholeHours > 0 -> "${duration.inWholeHours} hour${if (duration.inWholeHours > 1) "s" else ""} ago"
            duration.inWholeMinutes > 0 -> "${duration.inWholeMinutes} minute${if (duration.inWholeMinutes > 1) "s" else ""} ago"
            else -> "Just now"
        }
    }
    
    /**
     * Check if data should be refreshed based on expiration time.
     */
    suspend fun needsRefresh(): Boolean {
        // With no recorded update time, data always counts as needing a refresh.
        val lastUpdate = cache.getLastUpdateTime() ?: return true
        
        val now = Clock.System.now()
        val duration = now - lastUpdate
        
        // inWholeDays truncates toward zero, so 6 days 23 hours counts as 6 and is not yet stale;
        // a refresh is due from exactly 7 days on.
        return duration.inWholeDays >= CACHE_EXPIRY_DAYS
    }
    
    /**
     * Save sort preference.
     */
    fun saveSortPreference(sortOption: String) {
        cache.saveSortPreference(sortOption)
    }
    
    /**
     * Get sort preference.
     */
    fun getSortPreference(): String {
        return cache.getSortPreference()
    }
    
    /**
     * Save boarding actions preference.
     */
    fun saveBoardingActionsPreference(show: Boolean) {
        cache.saveBoardingActionsPreference(show)
    }
    
    /**
     * Get boarding actions preference.
     */
    fun getBoardingActionsPreference(): Boolean {
        return cache.getBoardingActionsPreference()
    }

    /**
     * Save show core preference.
     */
    fun saveShowCorePreference(show: Boolean) {
        cache.saveShowCorePreference(show)
    }

    /**
     * Get show core preference.
     */
    fun getShowCorePreference(): Boolean {
        return cache.getShowCorePreference()
    }

    /**
     * Save show challenger preference.
     */
    fun saveShowChallengerPreference(show: Boolean) {

        cache.saveShowChallengerPreference(show)
    }

    /**
     * Get show challenger preference.
     */
    fun getShowChallengerPreference(): Boolean {
        return cache.getShowChallengerPreference()
    }
}
