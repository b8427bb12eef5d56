package com.selvivia.forcesmodels.usecases

import com.selvivia.forcesmodels.repository.StrategemRepository
import com.selvivia.forcesmodels.stratagems.StratagemData

/**
 * Use case for getting relevant strategems that can be used in a game with the current army list.
 */
class GetStrategemsForRosterUseCase(
    private val repository: StrategemRepository = StrategemRepository()
) {
    /**
     * Get all strategems relevant to the current army list.
     *
     * @param armyFaction The faction of the army being played
     * @param detachment Optional detachment name to include detachment-specific strategems
     * @param includeCore Whether to include Core stratagems (default: true)
     * @param excludeSpecialModes Whether to exclude stratagems for special game modes (default: true)
     * @param limit Maximum number of stratagems to return (default: null for no limit)
     * @return List of all relevant StratagemData
     */
    suspend operator fun invoke(
        armyFaction: String,
        detachment: String? = null,
        includeCore: Boolean = true,
        excludeSpecialModes: Boolean = true,
        limit: Int? = null
    ): List<StratagemData> {
        // Detachment stratagems go in before Core ones, so when names clash, distinctBy keeps the
        // detachment version, since it keeps the first match.
        val stratagems = mutableListOf<StratagemData>()
        
        // 1. Load detachment-specific stratagems from the army's own faction
        if (!detachment.isNullOrEmpty()) {
            // A null or empty detachment skips this lookup, so only Core stratagems, or none, come
            // back.
            val detachmentStratagems = repository.getDetachmentStratagems(
                armyFaction,
                detachment
            )
            stratagems.addAll(detachmentStratagems)
        }
        
        // 2. Load Core stratagems if requested
        if (includeCore) {
            val coreStratagems = repository.getCoreStratagems()
            stratagems.addAll(coreStratagems)
        }
        
        // Remove duplicates based on name
        val uniqueStratagems = stratagems.distinctBy { it.name }
        
        // Filter out special game mode stratagems if requested
        val filteredStratagems = if (excludeSpecialModes) {
            // A stratagem is dropped if any keyword appears, ignoring case, anywhere in its
            // legend, name or type.
            uniqueStratagems.filterNot { isSpecialGameModeStratagem(it) }
        } else {
            uniqueStratagems
        }
        
        // Apply limit if specified
        return if (limit != null) {
            // take returns an empty list for 0 and throws for a negative limit.
            filteredStratagems.take(limit)
        } else {
            filteredStratagems
        }
    }
    
    /**
     * Get stratagems for the AI prompt with reasonable limits.
     * 
     * @param armyFaction The faction of the army
     * @param detachment The detachment name (optional)
     * @return List of strategems prioritized for AI recommendations (max 20)
     */
    suspend fun getForGamePlan(
        armyFaction: String,
        detachment: String? = null
    ): List<StratagemData> {
        // No limit is applied here, so prioritizing sees every stratagem before the list is cut to
        // 20.
        val allStratagems = invoke(
            armyFaction = armyFaction,
            detachment = detachment,
            includeCore = true,
            excludeSpecialModes = true,
            limit = null
        )
        
        // Priority: Detachment-specific > Core
        val prioritized = prioritizeForAI(allStratagems)
        
        // Limit to top 20 for AI prompt
        return prioritized.take(20)
    }
    
    /**
     * Prioritize stratagems for AI consumption.
     * Priority order: 1) Detachment-specific, 2) Core
     */
    private fun prioritizeForAI(stratagems: List<StratagemData>): List<StratagemData> {
        val detachmentSpecific = stratagems.filter { 
            // Non-Core stratagems with a null or empty detachment fall into neither group and are
            // left out of the result.
            it.factionPrefix != "CORE" && !it.detachment.isNullOrEmpty()
        }
        val core = stratagems.filter { it.factionPrefix == "CORE" }
        
        // Sort each group by CP cost
        val detachmentSorted = detachmentSpecific.sortedBy { it.cpCost }
        // sortedBy is stable, so stratagems with equal CP cost keep their input order.
        val coreSorted = core.sortedBy { it.cpCost }
        
        return (detachmentSorted + coreSorted).distinctBy { it.name }
    }
    
    /**
     * Helper function to identify stratagems for special game modes.
     * Matches Boarding Actions, Challenger, and Combat Patrol.
     */
    private fun isSpecialGameModeStratagem(stratagem: StratagemData): Boolean {
        val specialModeKeywords = listOf(
            "Boarding Actions",
            "Boarding Action",
            "Challenger",
            "Combat Patrol"
        )
        
        // For example, a type of "Combat Patrol Stratagem" or a name containing "challenger" is
        // treated as special-mode.
        return specialModeKeywords.any { keyword ->
            stratagem.legend.contains(keyword, ignoreCase = true) ||
            stratagem.name.contains(keyword, ignoreCase = true) ||
            stratagem.type.contains(keyword, ignoreCase = true)
        }
    }
}
