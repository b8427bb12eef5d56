package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcesmodels.missions.AoSBattleTacticData
import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.missions.W40k11ePrimaryMission
import com.selvivia.forcesmodels.missions.W40k11eSecondaryMission
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

open class ResearchViewModel : ViewModel() {

    private val _state: MutableStateFlow<ResearchState> = MutableStateFlow(value = ResearchState())
    private var catalogueUnits: List<CatalogueUnit> = emptyList()
    private var strategems: List<StratagemData> = emptyList()
    var w40k11ePrimaryMissions: List<W40k11ePrimaryMission> = emptyList()
    var w40k11eSecondaryMissions: List<W40k11eSecondaryMission> = emptyList()
    var deploymentMaps: List<DeploymentMapData> = emptyList()
    var primaryMissions: List<PrimaryMissionData> = emptyList()
    var aosBattleplans: List<AoSBattleplanData> = emptyList()
    var aosBattleTactics: List<AoSBattleTacticData> = emptyList()


    /**
     * Parse primary missions from CSV content
     * Expected CSV format: name|category|chapter|terrain|layout|vp_limit|deployment_times|tags|player_count|source
     */
    private fun parsePrimaryMissionsCsv(csvContent: String): List<PrimaryMissionData> {
        val lines = csvContent.lines()
        if (lines.isEmpty()) return emptyList()
        
        // Skip header line if present
        val dataLines = if (lines.first().contains("name|") || lines.first().contains("id|")) {
            lines.drop(1)
        } else {
            lines
        }
        
        // Blank lines are skipped, including the empty line that an empty input or a trailing
        // newline produces.
        return dataLines.mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            
            val parts = line.split("|")
            // Lines with fewer than three fields are dropped. Later fields are optional.
            if (parts.size < 3) return@mapNotNull null // Need at least name, category, chapter
            
            try {
                // A missing or non-numeric startTurn becomes 0, and endTurn becomes 15. Rules are
                // split on commas and trimmed, so "a, b" gives ["a", "b"].
                PrimaryMissionData(
                    uid = parts[0].trim(), // name as uid
                    title = parts[1].trim(), // category as title
                    description = parts[2].trim(), // chapter as description
                    icon = parts.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() }, // terrain as icon
                    source = parts.getOrNull(4)?.trim()?.takeIf { it.isNotEmpty() }, // layout as source
                    startTurn = parts.getOrNull(5)?.trim()?.toIntOrNull() ?: 0, // vp_limit as startTurn
                    endTurn = parts.getOrNull(6)?.trim()?.toIntOrNull() ?: 15, // deployment_times as endTurn
                    rules = parts.getOrNull(7)?.trim()?.takeIf { it.isNotEmpty() }?.split(",")?.map { it.trim() }, // tags as rules
                    awardedFor = parts.getOrNull(8)?.trim()?.takeIf { it.isNotEmpty() } // player_count as awardedFor
                )
            } catch (e: Exception) {
                // A line that throws is skipped instead of failing the whole parse.
                null // Skip malformed lines
            }
        }
    }

    fun clearSelectedRepository() {
        _state.value = _state.value.copy(
            searchQuery = "",
            searchResults = emptyList(),
            selectedRepositoryName = null,
            hasGameSystems = false,
            isCurrentRepositoryH8 = false,
            isNoRepositorySelected = true,
            selectedFilenameForDeletion = null,
            showGameSystemDropdown = false
        )
        // Cached lists are cleared along with the state so data from the previous repository
        // doesn't linger.
        catalogueUnits = emptyList()
        strategems = emptyList()
        deploymentMaps = emptyList()
        primaryMissions = emptyList()
        aosBattleplans = emptyList()
        aosBattleTactics = emptyList()
        w40k11ePrimaryMissions = emptyList()
        w40k11eSecondaryMissions = emptyList()
    }


    private suspend fun loadUnitsFromRepository(repository: Repository, gameSystemFilename: String? = null) {
        // Loading runs on the IO dispatcher, and the caller suspends until it finishes.
        withContext(Dispatchers.IO) {
            loadUnitsFromRepository2(repository, gameSystemFilename)
        }
    }

    /**
     * Find a selection entry by ID in shared or regular selection entries
     */
    private fun findSelectionEntry(targetId: String, catalogue: CatalogueVO, allCatalogues: List<CatalogueVO>): SelectionEntryVO? {
        // First try direct ID lookup in shared selection entries
        catalogue.sharedSelectionEntries?.find { it.id == targetId }?.let { return it }

        // Search in all catalogues' shared selection entries and regular selection entries
        for (cat in allCatalogues) {
            // Search shared selection entries in each catalogue
            cat.sharedSelectionEntries?.find { it.id == targetId }?.let { return it }

            // Search regular selection entries in each catalogue
            cat.selectionEntries?.find { it.id == targetId }?.let { return it }
        }

        // Reached only when no catalogue has the id in its shared or regular entries. The given
        // catalogue's shared entries are checked first, so they win over a duplicate id elsewhere.
        return null
    }

    /**
     * Check if a selection entry is a unit or model type
     */
    private fun isUnitEntry(selectionEntry: SelectionEntryVO, allowUpgradeType: Boolean = false): Boolean {
        // Lowercased so that "Unit", "UNIT" and "unit" are treated alike.
        val type = selectionEntry.type.lowercase()
        // Only the exact string "true" hides an entry. A null or any other value counts as
        // visible.
        val isVisible = selectionEntry.hidden != "true"

        // Accept units and models, optionally upgrades
        val isValidType = type == "unit" || type == "model" || (allowUpgradeType && type == "upgrade")

        return isValidType && isVisible
    }

    /**
     * Find the best battlefield role from available categories
     */
    private fun findBestBattlefieldRole(categories: List<String>): String {
        // An empty list gives "Unknown". If no role in the list matches, the first category is
        // returned as given.
        if (categories.isEmpty()) return "Unknown"
        
        // Priority order for battlefield roles
        val priorityRoles = listOf(
            "Epic Hero", "Leader", "Character", "HQ", "Battleline", "Troop", 
            "Infantry", "Elite", "Fast Attack", "Heavy Support", "Dedicated Transport",
            "Flyer", "Lord of War", "Fortification",
            "Vehicle", "Monster", "Mounted", "Cavalry", "Hero", "Wizard", "Priest", 
            "Behemoth", "Artillery", "War Machine", "Core", "Support", "Air Support",
            "Transport", "Battle Tank", "Knight", "Psyker", "Agent of the Imperium"
        )
        
        // Find the highest priority role that exists in the categories
        for (role in priorityRoles) {
            // Matching is case-insensitive and by substring, and list order decides the winner,
            // not category order: ["Infantry", "Battleline Infantry"] returns "Battleline".
            if (categories.any { it.equals(role, ignoreCase = true) || it.contains(role, ignoreCase = true) }) {
                return role
            }
        }
        
        // If no priority role found, return the first category
        return categories.first()
    }

    fun setSortMode(mode: ResearchSortMode) {
        // Choosing the current mode again neither re-sorts nor emits a new state.
        if (_state.value.sortMode == mode) return
        // The existing results are re-sorted in place of running the search again.
        _state.value = _state.value.copy(
            sortMode = mode,
            searchResults = sortedFor(_state.value.searchResults, mode)
        )
    }

}
