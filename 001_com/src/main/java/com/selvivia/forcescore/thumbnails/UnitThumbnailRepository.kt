package com.selvivia.forcescore.thumbnails

import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for unit thumbnail cache operations.
 */
interface UnitThumbnailRepository {

    /**
     * Observes thumbnails for a list of unit names.
     *
     * @param unitNames List of unit names to fetch
     * @param gameSystemId Game system ID for filtering
     * @return Flow of map of unit name to thumbnail
     */
    fun observeThumbnailsForUnits(
        unitNames: List<String>,
        gameSystemId: String
    ): Flow<Map<String, UnitThumbnail>>

    /**
     * Fetches a single thumbnail by unit name.
     *
     * @param unitName Original unit name
     * @param gameSystemId Game system ID
     * @return UnitThumbnail if found, null otherwise
     */
    suspend fun getThumbnail(
        unitName: String,
        gameSystemId: String
    ): UnitThumbnail?

    /**
     * Fetches multiple thumbnails at once.
     *
     * @param unitNames List of unit names to fetch
     * @param gameSystemId Game system ID
     * @return Map of unit name to thumbnail
     */
    suspend fun getThumbnailsForRoster(
        unitNames: List<String>,
        gameSystemId: String
    ): Map<String, UnitThumbnail>

    /**
     * Saves a single thumbnail to the cache.
     *
     * @param thumbnail UnitThumbnail to save
     */
    suspend fun saveThumbnail(thumbnail: UnitThumbnail)

    /**
     * Saves multiple thumbnails at once.
     *
     * @param thumbnails List of UnitThumbnail objects to save
     */
    suspend fun saveThumbnails(thumbnails: List<UnitThumbnail>)

    /**
     * Deletes a thumbnail from the cache.
     *
     * @param id Thumbnail ID to delete
     */
    suspend fun deleteThumbnail(id: String)

    /**
     * Deletes all thumbnails from the cache.
     */
    suspend fun clearAllThumbnails()

    /**
     * Deletes only thumbnails that were not user-provided.
     */
    suspend fun clearNonUserProvidedThumbnails()

    /**
     * Gets unit names from the provided list that don't have cached thumbnails.
     *
     * @param unitNames List of unit names to check
     * @param gameSystemId Game system ID
     * @return List of unit names missing thumbnails
     */
    suspend fun getUnfetchedUnits(
        unitNames: List<String>,
        gameSystemId: String
    ): List<String>

    /**
     * Gets the total number of cached thumbnails.
     *
     * @return Total thumbnail count
     */
    suspend fun getCachedCount(): Int

    /**
     * Gets the estimated size of all cached thumbnails in bytes.
     *
     * @return Size in bytes
     */
    suspend fun getEstimatedCacheSize(): Long

    /**
     * Gets the number of user-provided thumbnails.
     *
     * @return User-provided thumbnail count
     */
    suspend fun getUserProvidedCount(): Int
}
