/*
 * Reads and writes factions and stratagems through two DAOs, switching each suspend call onto the
 * Default dispatcher. Faction methods go to FactionDao and stratagem methods go to StratagemDao; a
 * few methods combine the two. Roster lookups resolve a faction name to an ID, falling back to a
 * fixed name table when the database has no match. They then fetch the stratagems filtered by
 * detachment and can convert them to StratagemData. A CSV import empties both tables, refills
 * them, and then sets faction IDs on the stratagems from their prefixes.
 */
package com.selvivia.forcescore.appdatabase.stratagems

import com.selvivia.forcesmodels.stratagems.StratagemData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Repository for accessing stratagems and factions from the database.
 */
class StratagemRepository(
    private val stratagemDao: StratagemDao,
    private val factionDao: FactionDao
) {
    
    // ================================================================
    // FACTION OPERATIONS
    // ================================================================
    
    /**
     * Get all factions
     */
    suspend fun getAllFactions(): List<Faction> = withContext(Dispatchers.Default) {
        // Each suspend method wraps its DAO call in withContext(Dispatchers.Default), so the
        // caller suspends while the query runs on the Default pool and resumes with the result.
        factionDao.getAllFactions()
    }
    
    /**
     * Get Flow of all factions for reactive UI
     */
    fun getAllFactionsFlow(): Flow<List<Faction>> = factionDao.getAllFactionsFlow()
    
    /**
     * Get a faction by ID
     */
    suspend fun getFaction(id: String): Faction? = withContext(Dispatchers.Default) {
        factionDao.getFaction(id)
    }

    /**
     * Find faction by name (for matching with army rosters)
     */
    suspend fun getFactionByName(name: String): Faction? = withContext(Dispatchers.Default) {
        factionDao.getFactionByName(name)
    }
    
    /**
     * Insert/update factions
     */
    suspend fun insertFactions(factions: List<Faction>): Unit = withContext(Dispatchers.Default) {
        factionDao.insertFactions(factions)
    }
    
    /**
     * Clear factions before re-import
     */
    suspend fun clearFactions(): Unit = withContext(Dispatchers.Default) {
        // importFromCsv calls this after clearStratagems and before insertFactions, so the new
        // faction list replaces the old one instead of merging with it.
        factionDao.deleteAllFactions()
    }
    
    // ================================================================
    // STRATAGEM OPERATIONS
    // ================================================================
    
    /**
     * Get stratagems for a faction
     */
    suspend fun getStratagemsForFaction(factionId: String): List<Stratagem> = withContext(Dispatchers.Default) {
        stratagemDao.getStratagemsForFaction(factionId)
    }
    
    /**
     * Get Flow of stratagems for a faction
     */
    fun getStratagemsForFactionFlow(factionId: String): Flow<List<Stratagem>> =
        stratagemDao.getStratagemsForFactionFlow(factionId)
    
    /**
     * Get stratagems for an army - filters by faction and detachment
     */
    suspend fun getStratagemsForArmy(
        factionId: String,
        detachment: String?
    ): List<Stratagem> = withContext(Dispatchers.Default) {
        // A null detachment is passed to the DAO unchanged; the DAO query decides how a null
        // filters the rows.
        stratagemDao.getStratagemsForArmy(factionId, detachment)
    }
    
    /**
     * Search stratagems with a lowercased query
     */
    suspend fun searchStratagems(query: String): List<Stratagem> = withContext(Dispatchers.Default) {
        // Only the query is lowercased here, so "Fire" is sent as "fire"; how stored text is
        // compared is left to the DAO query.
        stratagemDao.searchStratagems(query.lowercase())
    }
    
    /**
     * Insert/update stratagems
     */
    suspend fun insertStratagems(stratagems: List<Stratagem>): Unit = withContext(Dispatchers.Default) {
        stratagemDao.insertStratagems(stratagems)
    }
    
    /**
     * Clear all stratagems (for re-import)
     */
    suspend fun clearStratagems(): Unit = withContext(Dispatchers.Default) {
        stratagemDao.deleteAllStratagems()
    }
    
    /**
     * Get all stratagems
     */
    suspend fun getAllStratagems(): List<Stratagem> = withContext(Dispatchers.Default) {
        stratagemDao.getAllStratagems()
    }
    
    /**
     * Get total stratagem count
     */
    suspend fun getStratagemCount(): Int = withContext(Dispatchers.Default) {
        stratagemDao.getStratagemCount()
    }
    
    /**
     * Get faction count
     */
    suspend fun getFactionCount(): Int = withContext(Dispatchers.Default) {
        factionDao.getFactionCount()
    }
    
    /**
     * Get faction with all its stratagems
     */
    suspend fun getFactionWithStratagems(factionId: String): FactionWithStratagems? = 
        withContext(Dispatchers.Default) {
            factionDao.getFactionWithStratagems(factionId)
        }
    
    // ================================================================
    // ROSTER INTEGRATION
    // ================================================================
    
    /**
     * Get stratagems for a roster; falls back to a name-based faction ID when
     * the faction is not found in the database
     */
    suspend fun getStratagemsForRoster(
        factionName: String,
        detachment: String?
    ): List<Stratagem> = withContext(Dispatchers.Default) {
        // Resolution has three outcomes: a faction found by name uses its stored id; no match but
        // a recognised name uses the mapped ID; otherwise the result is an empty list.
        val faction = factionDao.getFactionByName(factionName)
        
        if (faction == null) {
            // For example, "Orks" with no faction row maps to "ORK", and stratagems are then
            // queried under that ID without any check that it exists in the faction table.
            val mappedFactionId = findFactionIdByName(factionName)
            if (mappedFactionId != null) {
                stratagemDao.getStratagemsForArmy(mappedFactionId, detachment)
            } else {
                emptyList()
            }
        } else {
            stratagemDao.getStratagemsForArmy(faction.id, detachment)
        }
    }
    
    /**
     * Get stratagems as StratagemData (for UI compatibility)
     */
    suspend fun getStratagemDataForRoster(
        factionName: String,
        detachment: String?
    ): List<StratagemData> {
        // This method has no withContext of its own; the query moves to the Default pool inside
        // getStratagemsForRoster, but the mapping below runs in the caller's context.
        val stratagems = getStratagemsForRoster(factionName, detachment)
        
        // Produces one StratagemData per Stratagem in the same order; detachmentId is always null
        // because Stratagem supplies only the detachment name.
        return stratagems.map { stratagem ->
            StratagemData(
                factionId = stratagem.factionId,
                id = stratagem.id,
                name = stratagem.name,
                type = stratagem.type,
                cpCost = stratagem.cpCost,
                legend = stratagem.legend,
                turn = stratagem.turn,
                phase = stratagem.phase,
                detachment = stratagem.detachment,
                detachmentId = null,
                descriptionHtml = stratagem.descriptionHtml
            )
        }
    }
    
    // ================================================================
    // IMPORT OPERATIONS
    // ================================================================
    
    /**
     * Import from CSV data: replaces all factions and stratagems,
     * then maps faction prefixes to faction IDs
     */
    suspend fun importFromCsv(
        factions: List<Faction>,
        stratagems: List<Stratagem>
    ): Unit = withContext(Dispatchers.Default) {
        // Each step awaits the previous one, so the inserts go into emptied tables and the mapping
        // pass runs only after both inserts finish.
        clearStratagems()
        clearFactions()
        insertFactions(factions)
        insertStratagems(stratagems)
        
        // The faction mapping must run after insertStratagems, because it reads the newly inserted
        // rows back to find their prefixes.
        updateFactionMappings()
    }
    
    private suspend fun updateFactionMappings() {
        // Reads the stratagems stored under the fixed key passed here, then keeps each
        // factionPrefix once, so each prefix is resolved and updated once even when many
        // stratagems share it.
        val stratagems = stratagemDao.getStratagemsForFaction("")
        val prefixes = stratagems.map { it.factionPrefix }.distinct()
        
        for (prefix in prefixes) {
            val factionId = Faction.factionIdForPrefix(prefix)
            // A prefix with no known faction ID is skipped, and its stratagems keep the faction
            // key they already had.
            if (factionId != null) {
                stratagemDao.updateFactionMapping(prefix, factionId)
            }
        }
    }
    
    private fun findFactionIdByName(name: String): String? {
        // Branches are tested top to bottom and the first match wins, so the order matters. "Chaos
        // Space Marines" is tested before "Space Marines" so it yields "CSM" rather than "SM".
        // Likewise "Chaos Knights" and "Imperial Knights" each have their own branch.
        return when {
            name.contains("Astra Militarum", ignoreCase = true) -> "AM"
            name.contains("Chaos Space Marines", ignoreCase = true) -> "CSM"
            name.contains("Space Marines", ignoreCase = true) -> "SM"
            name.contains("Adeptus Custodes", ignoreCase = true) -> "AC"
            name.contains("Adeptus Mechanicus", ignoreCase = true) -> "AdM"
            name.contains("Death Guard", ignoreCase = true) -> "DG"
            name.contains("Thousand Sons", ignoreCase = true) -> "TS"
            name.contains("World Eaters", ignoreCase = true) -> "WE"
            name.contains("Chaos Daemons", ignoreCase = true) -> "CD"
            name.contains("Chaos Knights", ignoreCase = true) -> "CK"
            name.contains("Imperial Knights", ignoreCase = true) -> "IK"
            name.contains("Necrons", ignoreCase = true) -> "NEC"
            name.contains("Orks", ignoreCase = true) -> "ORK"
            name.contains("Tyranids", ignoreCase = true) -> "TYR"
            name.contains("Genestealer Cults", ignoreCase = true) -> "GC"
            // Either substring selects "TAU", so "T'au Empire" and any name containing "Tau" in
            // any case both map to it.
            name.contains("T'au Empire", ignoreCase = true) ||
            name.contains("Tau", ignoreCase = true) -> "TAU"
            name.contains("Aeldari", ignoreCase = true) ||
            name.contains("Craftworlds", ignoreCase = true) -> "AEL"
            name.contains("Drukhari", ignoreCase = true) ||
            name.contains("Dark Eldar", ignoreCase = true) -> "DRU"
            name.contains("Grey Knights", ignoreCase = true) -> "GK"
            // A name containing "Imperial Agents" or "Inquisition" maps to "AoI"; a name matching
            // none of the branches returns null, and the roster lookup then yields an empty list.
            name.contains("Imperial Agents", ignoreCase = true) ||
            name.contains("Inquisition", ignoreCase = true) -> "AoI"
            name.contains("Leagues of Votann", ignoreCase = true) -> "LOV"
            else -> null
        }
    }
}
