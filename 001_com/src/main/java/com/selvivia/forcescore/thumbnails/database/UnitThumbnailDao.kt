package com.selvivia.forcescore.thumbnails.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for unit thumbnails.
 */
@Dao
interface UnitThumbnailDao {

    /**
     * Get thumbnails for multiple units at once.
     */
    @Query("SELECT * FROM unit_thumbnails WHERE normalizedName IN (:normalizedNames) AND gameSystemId = :gameSystemId")
    suspend fun getThumbnails(
        normalizedNames: List<String>,
        gameSystemId: String
    ): List<UnitThumbnailEntity>

    /**
     * Observe thumbnails for multiple units (reactive).
     */
    @Query("SELECT * FROM unit_thumbnails WHERE normalizedName IN (:normalizedNames) AND gameSystemId = :gameSystemId")
    fun observeThumbnails(
        normalizedNames: List<String>,
        gameSystemId: String
    ): Flow<List<UnitThumbnailEntity>>

    /**
     * Get a single thumbnail by normalized name and game system.
     */
    @Query("SELECT * FROM unit_thumbnails WHERE normalizedName = :normalizedName AND gameSystemId = :gameSystemId")
    suspend fun getThumbnail(
        normalizedName: String,
        gameSystemId: String
    ): UnitThumbnailEntity?

    /**
     * Insert or replace a thumbnail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertThumbnail(thumbnail: UnitThumbnailEntity)

    /**
     * Insert or replace multiple thumbnails.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertThumbnails(thumbnails: List<UnitThumbnailEntity>)

    /**
     * Delete a thumbnail by ID.
     */
    @Query("DELETE FROM unit_thumbnails WHERE id = :id")
    suspend fun deleteThumbnail(id: String)

    /**
     * Delete all thumbnails.
     */
    @Query("DELETE FROM unit_thumbnails")
    suspend fun deleteAll()

    /**
     * Get the total count of thumbnails.
     */
    @Query("SELECT COUNT(*) FROM unit_thumbnails")
    suspend fun count(): Int

    /**
     * Get approximate size of cached thumbnails in bytes.
     */
    @Query("SELECT COALESCE(SUM(LENGTH(thumbnailData)), 0) FROM unit_thumbnails")
    suspend fun estimateCacheSize(): Long

    /**
     * Delete all non-user-provided thumbnails.
     * User-provided images are preserved.
     */
    @Query("DELETE FROM unit_thumbnails WHERE isUserProvided = 0")
    suspend fun deleteNonUserProvided()

    /**
     * Count user-provided thumbnails.
     */
    @Query("SELECT COUNT(*) FROM unit_thumbnails WHERE isUserProvided = 1")
    suspend fun countUserProvided(): Int
}
