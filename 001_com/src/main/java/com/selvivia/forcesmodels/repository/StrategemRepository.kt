/*
 * Serves stratagem and faction lists by lazily reading two cached CSV texts from the cache
 * manager, parsing them with the CSV parser, and keeping the results in memory. Each public getter
 * calls loadFromCache first if nothing has been loaded yet, so the first call does the parsing and
 * later calls reuse the lists. Army and detachment queries filter the full stratagem list in
 * memory. They turn an army name into a faction prefix through a fixed substring table. clearCache
 * empties both the persistent cache and the in-memory lists, so the next getter call loads again.
 */
package com.selvivia.forcesmodels.repository

import com.selvivia.forcesmodels.cache.StratagemsCacheManager
import com.selvivia.forcesmodels.stratagems.FactionData
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.selvivia.forcesmodels.stratagems.StratagemsCsvParser

/**
 * Repository for accessing stratagems data with caching support
 * Uses StratagemsCacheManager and StratagemsCsvParser
 */
class StrategemRepository(
    private val cache: StratagemsCacheManager = StratagemsCacheManager(),
    private val csvParser: StratagemsCsvParser = StratagemsCsvParser()
) {

    /**
     * Filled only by loadFromCache, and it stays empty until both CSV texts are present and parse
     * without an exception.
     */
    private var cachedStratagems: List<StratagemData> = emptyList()
    private var cachedFactions: List<FactionData> = emptyList()
    /**
     * Set true only after a successful parse. A missing cache or a failed parse therefore makes
     * every later getter call try loading again.
     */
    private var isDataLoaded = false

    /**
     * Get all stratagems from cache
     */
    suspend fun getAllStratagems(): List<StratagemData> {
        // If the cache holds no data, this returns an empty list rather than failing.
        if (!isDataLoaded) {
            loadFromCache()
        }
        return cachedStratagems
    }

    /**
     * Get all factions from cache
     */
    suspend fun getAllFactions(): List<FactionData> {
        if (!isDataLoaded) {
            loadFromCache()
        }
        return cachedFactions
    }

    /**
     * Get stratagems for an army
     */
    suspend fun getStrategemsForArmy(armyFaction: String, detachment: String? = null): List<StratagemData> {
        // Loads lazily through getAllStratagems, then filters the in-memory list without reading
        // the cache again.
        val allStratagems = getAllStratagems()

        // Map army name to faction prefix
        val factionPrefix = mapArmyToFactionPrefix(armyFaction)

        // A stratagem counts as core if it is tagged CORE or has neither a detachment nor a
        // faction id. It counts as faction-specific if its id or prefix equals the mapped prefix,
        // or if its legend mentions the army name.
        return allStratagems.filter { stratagem ->
            val isCore = stratagem.factionPrefix == "CORE" ||
                        (stratagem.detachment.isNullOrEmpty() && stratagem.factionId.isEmpty())
            val isFactionSpecific = stratagem.factionId == factionPrefix ||
                                   stratagem.factionPrefix == factionPrefix ||
                                   stratagem.legend.contains(armyFaction, ignoreCase = true)
            // When a detachment is given, core stratagems must also match it, so a core entry with
            // no detachment is kept only if its legend names the detachment. Matching is by
            // case-insensitive substring: "gladius" matches a detachment "Gladius Task Force".
            val matchesDetachment = if (detachment != null) {
                stratagem.detachment?.contains(detachment, ignoreCase = true) == true ||
                stratagem.legend.contains(detachment, ignoreCase = true)
            } else {
                true
            }

            (isCore || isFactionSpecific) && matchesDetachment
        }
    }

    /**
     * Get core stratagems
     */
    suspend fun getCoreStratagems(): List<StratagemData> {
        // Uses the same core rule as getStrategemsForArmy, with no faction or detachment filter.
        return getAllStratagems().filter { stratagem ->
            stratagem.factionPrefix == "CORE" ||
            (stratagem.detachment.isNullOrEmpty() && stratagem.factionId.isEmpty())
        }
    }

    /**
     * Get stratagems for a specific detachment
     */
    suspend fun getDetachmentStratagems(armyFaction: String, detachment: String): List<StratagemData> {
        // Unlike getStrategemsForArmy, this does not add core stratagems unless they pass the
        // faction test themselves.
        val factionPrefix = mapArmyToFactionPrefix(armyFaction)

        return getAllStratagems().filter { stratagem ->
            val isFactionMatch = stratagem.factionId == factionPrefix ||
                                stratagem.factionPrefix == factionPrefix ||
                                stratagem.legend.contains(armyFaction, ignoreCase = true)
            val isDetachmentMatch = stratagem.detachment?.contains(detachment, ignoreCase = true) == true ||
                                   stratagem.legend.contains(detachment, ignoreCase = true)

            // Both the faction test and the detachment test must hold.
            isFactionMatch && isDetachmentMatch
        }
    }

    /**
     * Check if cache has data
     */
    suspend fun hasCachedData(): Boolean {
        // Asks the cache manager directly, without loading anything or consulting the in-memory
        // lists.
        return cache.hasCachedData()
    }

    /**
     * Clear cache and reset the in-memory data
     */
    suspend fun clearCache() {
        cache.clearCache()
        cachedStratagems = emptyList()
        cachedFactions = emptyList()
        // Clearing the flag makes the next getter call run loadFromCache again.
        isDataLoaded = false
    }

    /**
     * Load data from cache
     */
    private suspend fun loadFromCache() {
        val factionsCsv = cache.getFactionsCsv()
        val stratagemsCsv = cache.getStratagemsCsv()

        // If either CSV text is absent, nothing is assigned and the flag stays false.
        if (factionsCsv != null && stratagemsCsv != null) {
            try {
                // Parse factions first
                cachedFactions = csvParser.parseFactionsCsv(factionsCsv)

                // Parse stratagems
                cachedStratagems = csvParser.parseStratagemsCsv(stratagemsCsv)

                isDataLoaded = true
            } catch (e: Exception) {
                // Resetting both lists means a partial parse, such as factions set but stratagems
                // failed, is never returned. The flag stays false, so the next call retries.
                cachedStratagems = emptyList()
                cachedFactions = emptyList()
            }
        }
    }

    /**
     * Map army name to faction prefix
     */
    private fun mapArmyToFactionPrefix(armyName: String): String {
        // Branches are tried in order and the first match wins. The Space Marines branch excludes
        // names containing "Chaos", so "Chaos Space Marines" falls through to the CSM branch. An
        // unmatched name returns an empty string.
        return when {
            armyName.contains("Space Marines", ignoreCase = true) && !armyName.contains("Chaos", ignoreCase = true) -> "SM"
            armyName.contains("Blood Angels", ignoreCase = true) -> "BA"
            armyName.contains("Dark Angels", ignoreCase = true) -> "DA"
            armyName.contains("Space Wolves", ignoreCase = true) -> "SW"
            armyName.contains("Black Templars", ignoreCase = true) -> "BT"
            armyName.contains("Deathwatch", ignoreCase = true) -> "DW"
            armyName.contains("Chaos Space Marines", ignoreCase = true) -> "CSM"
            armyName.contains("Death Guard", ignoreCase = true) -> "DG"
            armyName.contains("Thousand Sons", ignoreCase = true) -> "TS"
            armyName.contains("World Eaters", ignoreCase = true) -> "WE"
            armyName.contains("Chaos Daemons", ignoreCase = true) -> "CD"
            armyName.contains("Chaos Knights", ignoreCase = true) -> "CK"
            // Some branches accept an alternative name, so both "Imperial Guard" and "Astra
            // Militarum" give AM.
            armyName.contains("Astra Militarum", ignoreCase = true) || armyName.contains("Imperial Guard", ignoreCase = true) -> "AM"
            armyName.contains("Adeptus Custodes", ignoreCase = true) -> "AC"
            armyName.contains("Adeptus Mechanicus", ignoreCase = true) -> "AdM"
            armyName.contains("Imperial Knights", ignoreCase = true) -> "IK"
            armyName.contains("Grey Knights", ignoreCase = true) -> "GK"
            armyName.contains("Adepta Sororitas", ignoreCase = true) || armyName.contains("Sisters of Battle", ignoreCase = true) -> "AS"
            armyName.contains("Imperial Agents", ignoreCase = true) || armyName.contains("Inquisition", ignoreCase = true) -> "AoI"
            armyName.contains("Necrons", ignoreCase = true) -> "NEC"
            armyName.contains("Orks", ignoreCase = true) -> "ORK"
            armyName.contains("Tyranids", ignoreCase = true) -> "TYR"
            armyName.contains("Genestealer Cults", ignoreCase = true) -> "GC"
            armyName.contains("T'au Empire", ignoreCase = true) || armyName.contains("Tau", ignoreCase = true) -> "TAU"
            armyName.contains("Aeldari", ignoreCase = true) || armyName.contains("Craftworlds", ignoreCase = true) || armyName.contains("Craftworld", ignoreCase = true) -> "AEL"
            armyName.contains("Drukhari", ignoreCase = true) || armyName.contains("Dark Eldar", ignoreCase = true) -> "DRU"
            armyName.contains("Harlequins", ignoreCase = true) -> "HAR"
            armyName.contains("Ynnari", ignoreCase = true) -> "YNN"
            armyName.contains("Leagues of Votann", ignoreCase = true) -> "LOV"
            else -> ""
        }
    }
}
