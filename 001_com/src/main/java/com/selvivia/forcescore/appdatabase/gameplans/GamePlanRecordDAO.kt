package com.selvivia.forcescore.appdatabase.gameplans

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.selvivia.forcescore.appdatabase.games.GameEntityCount

import kotlinx.coroutines.flow.Flow

@Dao
interface GamePlanRecordDAO {

    /** All plans for a game, newest first. */
    @Query("SELECT * FROM game_plan_records WHERE gameId = :gameId ORDER BY createdAt DESC")
    fun observeForGame(gameId: Long): Flow<List<GamePlanRecordVO>>

    /** Light-weight list for a game's plans (leaves out the large blobs). */
    @Query("SELECT id, gameId, rosterFileName, createdAt, gameSystem, armyFaction, detachment, missionName, enemyArmy, pointsLimit, rosterFingerprint, rosterLastModified FROM game_plan_records WHERE gameId = :gameId ORDER BY createdAt DESC")
    fun observeSummariesForGame(gameId: Long): Flow<List<GamePlanSummary>>

    /**
     * All plans for a roster, newest first. Keyed by the roster's leaf file name
     * (`rosterFileName`).
     */
    @Query("SELECT * FROM game_plan_records WHERE rosterFileName = :fileName ORDER BY createdAt DESC")
    fun observeForRoster(fileName: String): Flow<List<GamePlanRecordVO>>

    /** Leaf names of rosters that have at least one saved game plan. */
    @Query("SELECT DISTINCT rosterFileName FROM game_plan_records")
    fun observeFileNamesWithPlans(): Flow<List<String>>

    /** How many game plans are saved for a roster. */
    @Query("SELECT COUNT(*) FROM game_plan_records WHERE rosterFileName = :fileName")
    suspend fun countForRoster(fileName: String): Int

    /** Per-game game-plan counts. */
    @Query("SELECT gameId, COUNT(*) AS count FROM game_plan_records GROUP BY gameId")
    fun observePlanCounts(): Flow<List<GameEntityCount>>

    @Insert
    suspend fun insert(record: GamePlanRecordVO): Long

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM game_plan_records WHERE id = :id LIMIT 1")
    suspend fun findById(id: Long): GamePlanRecordVO?

    @Query("DELETE FROM game_plan_records WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Matches rosterFileName, the leaf name, so it removes plans saved from every path that shares
     * that leaf name.
     */
    @Query("DELETE FROM game_plan_records WHERE rosterFileName = :fileName")
    suspend fun deleteForRoster(fileName: String)
}
