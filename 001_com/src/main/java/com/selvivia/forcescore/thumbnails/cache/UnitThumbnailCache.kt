package com.selvivia.forcescore.thumbnails.cache

import com.selvivia.forcescore.thumbnails.UnitThumbnail
import kotlinx.coroutines.flow.Flow

/**
 * Interface for unit thumbnail cache operations.
 */
interface UnitThumbnailCache {

    /**
     * Get a cached thumbnail.
     */
    suspend fun get(normalizedName: String, gameSystemId: String): UnitThumbnail?

    /**
     * Get multiple cached thumbnails.
     */
    suspend fun getAll(
        normalizedNames: List<String>,
        gameSystemId: String
    ): List<UnitThumbnail>

    /**
     * Save a thumbnail to the cache.
     */
    suspend fun save(thumbnail: UnitThumbnail)

    /**
     * Save multiple thumbnails.
     */
    suspend fun saveAll(thumbnails: List<UnitThumbnail>)

    /**
     * Delete a thumbnail.
     */
    suspend fun delete(id: String)

    /**
     * Clear all thumbnails.
     */
    suspend fun clear()

    /**
     * Clear non-user-provided thumbnails.
     */
    suspend fun clearNonUserProvided()

    /**
     * Observe thumbnails.
     */
    fun observe(
        normalizedNames: List<String>,
        gameSystemId: String
    ): Flow<List<UnitThumbnail>>

    /**
     * Get count of cached thumbnails.
     */
    suspend fun count(): Int

    /**
     * Estimate cache size in bytes.
     */
    suspend fun estimateCacheSize(): Long

    /**
     * Get count of user-provided thumbnails.
     */
    suspend fun countUserProvided(): Int
}
