/*
 * Declares the Room queries that write and read the aggregated statistics tables. Writes go
 * through upserts, which insert a row or replace the row with the same primary key, so callers
 * pass finished totals rather than increments. The list reads return rows sorted by their count or
 * points column, largest first. Each clear method empties exactly one table, and the clear methods
 * do not depend on each other.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface StatsDao {

    // --- Snapshot (singleton row) ---

    @Query("SELECT * FROM stats_snapshot WHERE id = 1")
    suspend fun getSnapshot(): StatsSnapshotEntity?

    @Upsert
    suspend fun upsertSnapshot(snapshot: StatsSnapshotEntity)

    // --- Game system breakdowns ---

    @Upsert
    suspend fun upsertGameSystemStats(stats: List<GameSystemStatEntity>)

    // --- Unit usage frequencies ---

    @Upsert
    suspend fun upsertUnitStats(stats: List<UnitStatEntity>)

    /**
     * A null gameSystem makes the second condition true for every row, so all systems are ranked
     * together. For example, null with limit 5 returns the five most-used units overall.
     */
    @Query(
        """
        SELECT * FROM unit_stats
        WHERE gameSystemName = :gameSystem OR :gameSystem IS NULL
        ORDER BY timesUsed DESC
        LIMIT :limit
    """
    )
    suspend fun getTopUnits(gameSystem: String?, limit: Int): List<UnitStatEntity>

    // --- Faction frequencies ---

    @Upsert
    suspend fun upsertFactionStats(stats: List<FactionStatEntity>)

    /**
     * Ranks factions across all game systems, so a faction used in two systems can appear as two
     * separate rows.
     */
    @Query(
        """
        SELECT * FROM faction_stats
        ORDER BY timesUsed DESC
        LIMIT :limit
    """
    )
    suspend fun getTopFactions(limit: Int): List<FactionStatEntity>

    // --- Read all breakdowns ---

    @Query("SELECT * FROM game_system_stats ORDER BY rosterCount DESC")
    suspend fun getAllGameSystemStats(): List<GameSystemStatEntity>

    @Query("SELECT * FROM battlefield_role_stats ORDER BY totalPoints DESC")
    suspend fun getAllBattlefieldRoleStats(): List<BattlefieldRoleStatEntity>

    @Upsert
    suspend fun upsertBattlefieldRoleStats(stats: List<BattlefieldRoleStatEntity>)

    @Query("SELECT * FROM weapon_stats ORDER BY timesUsed DESC")
    suspend fun getAllWeaponStats(): List<WeaponStatEntity>

    @Upsert
    suspend fun upsertWeaponStats(stats: List<WeaponStatEntity>)

    // --- Clear operations ---

    @Query("DELETE FROM stats_snapshot")
    suspend fun clearSnapshot()

    @Query("DELETE FROM game_system_stats")
    suspend fun clearGameSystemStats()

    @Query("DELETE FROM unit_stats")
    suspend fun clearUnitStats()

    @Query("DELETE FROM faction_stats")
    suspend fun clearFactionStats()

    @Query("DELETE FROM battlefield_role_stats")
    suspend fun clearBattlefieldRoleStats()

    @Query("DELETE FROM weapon_stats")
    suspend fun clearWeaponStats()
}
