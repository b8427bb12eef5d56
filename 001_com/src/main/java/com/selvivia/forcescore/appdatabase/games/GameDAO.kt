/*
 * Room data-access interface for the games table. Flow queries re-emit when the table changes,
 * while suspend calls do one-shot reads and writes. unreportedPlayedGames selects concluded games
 * to report, and markReportStatus records the outcome for each id.
 */
package com.selvivia.forcescore.appdatabase.games

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GameDAO {
    // Newest-first by creation time.
    @Query("SELECT * FROM games ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<GameVO>>

    /**
     * Emits null while no row has this id, and emits again if that row is later inserted or
     * changed.
     */
    @Query("SELECT * FROM games WHERE id = :id LIMIT 1")
    fun observeById(id: Long): Flow<GameVO?>

    @Query("SELECT * FROM games WHERE id = :id LIMIT 1")
    suspend fun findById(id: Long): GameVO?

    @Insert
    suspend fun insert(game: GameVO): Long

    @Update
    suspend fun update(game: GameVO)

    @Query("DELETE FROM games WHERE id = :id")
    suspend fun deleteById(id: Long)

    // Played games awaiting a report. Only concluded, system-tagged games.
    @Query(
        """SELECT * FROM games
           WHERE reportStatus = 'NONE' AND status = 'PLAYED'
             AND outcome != 'UNFINISHED' AND gameSystem IS NOT NULL
           ORDER BY playedAt DESC LIMIT :limit"""
    )
    suspend fun unreportedPlayedGames(limit: Int): List<GameVO>

    /**
     * The status text is written as given, and unreportedPlayedGames only picks up rows whose
     * status is exactly NONE.
     */
    @Query("UPDATE games SET reportStatus = :status, reportedAt = :reportedAt WHERE id = :id")
    suspend fun markReportStatus(id: Long, status: String, reportedAt: Long?)
}
