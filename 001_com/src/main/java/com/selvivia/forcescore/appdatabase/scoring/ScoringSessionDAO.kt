package com.selvivia.forcescore.appdatabase.scoring

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

/**
 * Score-recording persistence, one session per game:
 *
 * - the mutable SESSION is upserted whole;
 * - ledger events are `@Upsert`ed (idempotent on a resubmitted id); there is no bulk-replace path,
 *   only whole-game deletion.
 */
@Dao
interface ScoringSessionDAO {

    @Query("SELECT * FROM game_scoring_sessions WHERE gameId = :gameId")
    fun observeSession(gameId: Long): Flow<ScoringSessionVO?>

    @Query("SELECT * FROM game_scoring_sessions WHERE gameId = :gameId")
    suspend fun session(gameId: Long): ScoringSessionVO?

    @Query("SELECT * FROM game_score_events WHERE gameId = :gameId ORDER BY timestamp ASC, id ASC")
    fun observeEvents(gameId: Long): Flow<List<ScoreEventVO>>

    /**
     * Tombstoned rows are returned as well; filter on isLive for the live ledger.
     */
    @Query("SELECT * FROM game_score_events WHERE gameId = :gameId ORDER BY timestamp ASC, id ASC")
    suspend fun events(gameId: Long): List<ScoreEventVO>

    @Upsert
    suspend fun upsertSession(session: ScoringSessionVO)

    /**
     * Replaces any row with the same id, so writing a merged list or a tombstone back overwrites
     * the stored version.
     */
    @Upsert
    suspend fun upsertEvents(events: List<ScoreEventVO>)

    @Query("DELETE FROM game_scoring_sessions WHERE gameId = :gameId")
    suspend fun deleteSession(gameId: Long)

    /**
     * Removes tombstones too, leaving nothing to merge for this game.
     */
    @Query("DELETE FROM game_score_events WHERE gameId = :gameId")
    suspend fun deleteEvents(gameId: Long)
}
