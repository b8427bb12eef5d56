/*
 * Room data-access interface for game photos, whose images are stored as bytes in the game_photos
 * table. Photos for one game are observed oldest-first, either as full rows or as lightweight
 * refs. For refs, the image bytes are fetched one at a time through photoBytes. Counts come per
 * game or for all games at once.
 */
package com.selvivia.forcescore.appdatabase.games

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GamePhotoDAO {
    // Oldest-first by creation time.
    @Query("SELECT * FROM game_photos WHERE gameId = :gameId ORDER BY createdAt ASC")
    fun observeForGame(gameId: Long): Flow<List<GamePhotoVO>>

    // Metadata only, without the image bytes; those load per photo by id (photoBytes).
    @Query("SELECT id, gameId, caption, tags, createdAt FROM game_photos WHERE gameId = :gameId ORDER BY createdAt ASC")
    fun observeRefsForGame(gameId: Long): Flow<List<GamePhotoRef>>

    /** Image bytes of a single photo. */
    @Query("SELECT imageData FROM game_photos WHERE id = :id")
    suspend fun photoBytes(id: Long): ByteArray?

    @Query("SELECT COUNT(*) FROM game_photos WHERE gameId = :gameId")
    suspend fun countForGame(gameId: Long): Int

    /**
     * Games with no photos produce no row, so callers should read an absent gameId as zero.
     */
    @Query("SELECT gameId, COUNT(*) AS count FROM game_photos GROUP BY gameId")
    fun observePhotoCounts(): Flow<List<GameEntityCount>>

    @Insert
    suspend fun insert(photo: GamePhotoVO): Long

    @Query("DELETE FROM game_photos WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * A null tags value clears the column.
     */
    @Query("UPDATE game_photos SET tags = :tags WHERE id = :id")
    suspend fun updateTags(id: Long, tags: String?)
}
