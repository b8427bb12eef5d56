/*
 * Declares the Room queries for the stratagems table: lookups by id, faction, prefix, phase, type,
 * cost and detachment, a substring search, replacing inserts, updates, deletes, counts and a live
 * Flow. Faction lookups, deletes and counts all match mappedFactionId, while updateFactionMapping
 * fills that column from factionPrefix, so rows whose mapping was never set are not found by
 * faction.
 */
package com.selvivia.forcescore.appdatabase.stratagems

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface StratagemDao {
    
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM stratagems WHERE id = :id")
    suspend fun getStratagem(id: String): Stratagem?
    
    @Query("SELECT * FROM stratagems WHERE mappedFactionId = :factionId")
    suspend fun getStratagemsForFaction(factionId: String): List<Stratagem>
    
    @Query("SELECT * FROM stratagems WHERE factionPrefix = :prefix")
    suspend fun getStratagemsForPrefix(prefix: String): List<Stratagem>
    
    @Query("SELECT * FROM stratagems WHERE phase = :phase")
    suspend fun getStratagemsForPhase(phase: String): List<Stratagem>
    
    @Query("SELECT * FROM stratagems WHERE type = :type")
    suspend fun getStratagemsForType(type: String): List<Stratagem>
    
    /**
     * The bound is inclusive: maxCost 1 returns stratagems costing 0 and 1 CP.
     */
    @Query("SELECT * FROM stratagems WHERE cpCost <= :maxCost")
    suspend fun getStratagemsByCost(maxCost: Int): List<Stratagem>
    
    /**
     * Rows with a null detachment match every detachment, so they come back alongside the named
     * one.
     */
    @Query("SELECT * FROM stratagems WHERE detachment = :detachment OR detachment IS NULL")
    suspend fun getStratagemsForDetachment(detachment: String): List<Stratagem>
    
    @Query("""
        SELECT * FROM stratagems 
        WHERE mappedFactionId = :factionId 
        AND (detachment = :detachment OR detachment IS NULL)
        ORDER BY cpCost, name
    """)
    /**
     * With a null detachment the comparison detachment = NULL is never true in SQL, so only the
     * faction's rows whose detachment is null are returned.
     */
    suspend fun getStratagemsForArmy(factionId: String, detachment: String?): List<Stratagem>
    
    @Query("""
        SELECT * FROM stratagems 
        WHERE searchText LIKE '%' || :query || '%'
        ORDER BY cpCost, name
    """)
    /**
     * The query is wrapped in % on both sides, so an empty string matches every row whose
     * searchText is not null; % and _ in the query act as LIKE wildcards, and SQLite's LIKE
     * ignores ASCII case.
     */
    suspend fun searchStratagems(query: String): List<Stratagem>
    
    /**
     * REPLACE removes any row with the same primary key before inserting, so inserting a stratagem
     * again overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStratagem(stratagem: Stratagem)
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStratagems(stratagems: List<Stratagem>)
    
    @Update
    suspend fun updateStratagem(stratagem: Stratagem)
    
    @Delete
    suspend fun deleteStratagem(stratagem: Stratagem)
    
    @Query("DELETE FROM stratagems")
    suspend fun deleteAllStratagems()
    
    @Query("DELETE FROM stratagems WHERE mappedFactionId = :factionId")
    suspend fun deleteStratagemsForFaction(factionId: String)
    
    @Query("SELECT COUNT(*) FROM stratagems")
    suspend fun getStratagemCount(): Int
    
    @Query("SELECT COUNT(*) FROM stratagems WHERE mappedFactionId = :factionId")
    suspend fun getStratagemCountForFaction(factionId: String): Int
    
    /**
     * Observe stratagems for a specific faction
     * This Flow will emit new values whenever the data changes
     */
    @Query("SELECT * FROM stratagems WHERE mappedFactionId = :factionId")
    fun getStratagemsForFactionFlow(factionId: String): Flow<List<Stratagem>>

    /**
     * Get all stratagems
     */
    @Query("SELECT * FROM stratagems")
    suspend fun getAllStratagems(): List<Stratagem>

    /**
     * Update the mapped faction ID for stratagems with the given prefix
     * @param prefix The faction prefix to match
     * @param factionId The faction ID to map to
     */
    @Query("UPDATE stratagems SET mappedFactionId = :factionId WHERE factionPrefix = :prefix")
    suspend fun updateFactionMapping(prefix: String, factionId: String)
}
