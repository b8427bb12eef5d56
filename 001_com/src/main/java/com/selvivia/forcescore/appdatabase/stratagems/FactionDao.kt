/*
 * Room queries over the factions table: lookups by id, exact name, name substring or stratagem
 * prefix, plus counts, writes and a joined read that attaches stratagems.
 */
package com.selvivia.forcescore.appdatabase.stratagems

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface FactionDao {
    
    @Query("SELECT * FROM factions")
    suspend fun getAllFactions(): List<Faction>
    
    /**
     * Emits the full list again whenever Room sees the factions table change, so collectors stay
     * current without polling.
     */
    @Query("SELECT * FROM factions")
    fun getAllFactionsFlow(): Flow<List<Faction>>
    
    @Query("SELECT * FROM factions WHERE id = :id")
    suspend fun getFaction(id: String): Faction?
    
    @Query("SELECT * FROM factions WHERE name = :name")
    suspend fun getFactionByName(name: String): Faction?
    
    @Query("SELECT * FROM factions WHERE name LIKE '%' || :query || '%'")
    suspend fun searchFactions(query: String): List<Faction>
    
    /**
     * json_each reads the stored stratagemPrefixes text as a JSON array; if several factions list
     * the prefix, only the first row returned is used.
     */
    @Query("SELECT * FROM factions WHERE :prefix IN (SELECT value FROM json_each(stratagemPrefixes))")
    suspend fun getFactionByPrefix(prefix: String): Faction?
    
    @Query("SELECT COUNT(*) FROM factions")
    suspend fun getFactionCount(): Int
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFaction(faction: Faction)
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFactions(factions: List<Faction>)
    
    @Update
    suspend fun updateFaction(faction: Faction)
    
    @Delete
    suspend fun deleteFaction(faction: Faction)
    
    @Query("DELETE FROM factions")
    suspend fun deleteAllFactions()
    
    /**
     * Room loads the faction and its stratagems in separate queries, and the transaction keeps
     * both reads consistent.
     */
    @Transaction
    @Query("SELECT * FROM factions WHERE id = :factionId")
    suspend fun getFactionWithStratagems(factionId: String): FactionWithStratagems?
}
