package com.selvivia.forcesmodels.cache

import kotlin.time.Instant

/**
 * Interface for stratagems CSV caching.
 */
interface StrategemsCache {
    /**
     * Save factions CSV data to cache
     */
    suspend fun saveFactionsCsv(content: String)
    
    /**
     * Save stratagems CSV data to cache
     */
    suspend fun saveStratagemsCsv(content: String)
    
    /**
     * Save detachments CSV data to cache
     */
    suspend fun saveDetachmentsCsv(content: String)
    
    /**
     * Get cached factions CSV data
     * @return The cached CSV content or null if not available
     */
    suspend fun getFactionsCsv(): String?
    
    /**
     * Get cached stratagems CSV data
     * @return The cached CSV content or null if not available
     */
    suspend fun getStratagemsCsv(): String?
    
    /**
     * Get cached detachments CSV data
     * @return The cached CSV content or null if not available
     */
    suspend fun getDetachmentsCsv(): String?
    
    /**
     * Get the time of the last update
     * @return The Instant of the last update or null if no update has occurred
     */
    suspend fun getLastUpdateTime(): Instant?
    
    /**
     * Update the last update time
     */
    suspend fun updateLastUpdateTime()
    
    /**
     * Clear all cached data
     */
    suspend fun clearCache()
    
    /**
     * Check if the cache is valid
     */
    suspend fun isCacheValid(): Boolean
    
    /**
     * Save the user's sort preference.
     */
    fun saveSortPreference(sortOption: String)
    
    /**
     * Get the user's sort preference.
     * @return The saved sort option
     */
    fun getSortPreference(): String
    
    /**
     * Save the user's boarding actions display preference.
     */
    fun saveBoardingActionsPreference(show: Boolean)
    
    /**
     * Get the user's boarding actions display preference.
     * @return true if boarding actions should be shown, false otherwise
     */
    fun getBoardingActionsPreference(): Boolean

    /**
     * Save the user's core display preference.
     */
    fun saveShowCorePreference(show: Boolean)

    /**
     * Get the user's core display preference.
     * @return true if core rules should be shown, false otherwise
     */
    fun getShowCorePreference(): Boolean

    /**
     * Save the user's challenger display preference.
     */
    fun saveShowChallengerPreference(show: Boolean)

    /**
     * Get the user's challenger display preference.
     * @return true if challenger rules should be shown, false otherwise
     */
    fun getShowChallengerPreference(): Boolean
}
