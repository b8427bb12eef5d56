package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cache.MissionsCacheManager
import com.selvivia.forcesmodels.missions.AoSBattleTacticData
import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.AoSMissionsNetworkService
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The list properties are plain vars, replaced whole from the IO dispatcher by the load methods.
 */
class ResearchViewModel(
): ViewModel() {

    // Age of Sigmar 4th edition battlepack data
    var aosBattleplans = listOf<AoSBattleplanData>()
    var aosBattleTactics = listOf<AoSBattleTacticData>()

    // Deployment maps
    var deploymentMaps = listOf<DeploymentMapData>()

    // Primary missions
    var primaryMissions = listOf<PrimaryMissionData>()

    // Mission cache manager
    private val missionsCacheManager = MissionsCacheManager()

    // AoS network service for downloading and parsing battlepack data
    private val aosNetworkService = AoSMissionsNetworkService()


    /**
     * Load deployment maps and primary missions for Warhammer 40,000 10th Edition.
     * First checks for cached data and uses it if available.
     * If no cached data exists, returns empty lists.
     */
    suspend fun loadDeploymentMapsFor40k10e() = withContext(Dispatchers.IO) {
        try {
            ForcesLog.d("ResearchViewModel: Checking for cached deployment map and mission data...")

            val cachedData = missionsCacheManager.getCached40kData(GameSystem.warhammer40k10thEdition)

            // The 40k path never downloads; without a cache both lists stay empty.
            if (cachedData != null) {
                val (cachedMapsCSV, cachedMissionsCSV) = cachedData
                ForcesLog.d("ResearchViewModel: Found cached mission data, parsing...")

                // Parse the cached deployment maps CSV
                deploymentMaps = parseDeploymentMapsCsv(cachedMapsCSV)
                ForcesLog.d("ResearchViewModel: Loaded ${deploymentMaps.size} deployment maps from cache")

                // Parse the cached primary missions CSV
                primaryMissions = parsePrimaryMissionsCsv(cachedMissionsCSV)
                ForcesLog.d("ResearchViewModel: Loaded ${primaryMissions.size} primary missions from cache")
                // Returning here keeps the parsed lists from being reset to empty below.
                return@withContext
            }

            ForcesLog.d("ResearchViewModel: No cached mission data available")
            deploymentMaps = emptyList()
            primaryMissions = emptyList()
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to load deployment maps/missions: ${e.message}")
            e.printStackTrace()
            deploymentMaps = emptyList()
            primaryMissions = emptyList()
        }
    }

    /**
     * Load AoS battleplans and battle tactics for 4th Edition.
     * First checks for cached data and uses it if available.
     * If no cached data exists, downloads it from the network and caches it.
     */
    suspend fun loadAoSMissionsFor4e() = withContext(Dispatchers.IO) {
        try {
            ForcesLog.d("ResearchViewModel: Loading AoS missions for 4th edition...")

            // First check if we have cached AoS data
            val cachedData = missionsCacheManager.getCachedAosData(GameSystem.warhammerAgeOfSigmar4thEdition)

            if (cachedData != null) {
                ForcesLog.d("ResearchViewModel: Found cached AoS mission data, parsing...")

                // A cached copy that fails to parse goes to the outer catch and is not downloaded
                // again.
                val battlePack = aosNetworkService.parseBattlePackJson(cachedData)
                aosBattleplans = battlePack.battleplans
                aosBattleTactics = battlePack.battleTactics

                ForcesLog.d("ResearchViewModel: Loaded ${aosBattleplans.size} battleplans and ${aosBattleTactics.size} battle tactics from cache")
                return@withContext
            }

            // No cached data - download from network
            ForcesLog.d("ResearchViewModel: No cached AoS mission data, downloading...")

            // A download failure clears both lists and skips caching, so the next call tries the
            // network again. A failure while caching also lands here and clears the lists just
            // downloaded.
            try {
                val battlePack = aosNetworkService.downloadBattlePack()
                aosBattleplans = battlePack.battleplans
                aosBattleTactics = battlePack.battleTactics

                ForcesLog.d("ResearchViewModel: Downloaded ${aosBattleplans.size} battleplans and ${aosBattleTactics.size} battle tactics")

                // Cache the data for future use
                val jsonToCache = aosNetworkService.battlePackToJson(battlePack)
                missionsCacheManager.cacheAosData(jsonToCache, GameSystem.warhammerAgeOfSigmar4thEdition)
                ForcesLog.d("ResearchViewModel: Cached AoS mission data for future use")
            } catch (e: Exception) {
                ForcesLog.d("ResearchViewModel: Failed to download AoS missions: ${e.message}")
                aosBattleplans = emptyList()
                aosBattleTactics = emptyList()
            }
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to load AoS missions: ${e.message}")
            e.printStackTrace()
            aosBattleplans = emptyList()
            aosBattleTactics = emptyList()
        }
    }

    /**
     * Parse deployment maps CSV content into a list of DeploymentMapData objects.
     * CSV format: name|isVertical|imageURL|dimensionsX|dimensionsY
     * Note: A header row starting with name| or id| is skipped.
     */
    private fun parseDeploymentMapsCsv(csvContent: String): List<DeploymentMapData> {
        val lines = csvContent.lines()
        if (lines.isEmpty()) return emptyList()

        // Skip the header row (first line)
        val dataLines = if (lines.firstOrNull()?.contains("name|") == true || lines.firstOrNull()?.contains("id|") == true) {
            lines.drop(1)
        } else {
            lines
        }

        return dataLines.mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null

            // Fields are split on every "|" with no quoting, so a "|" inside a name shifts all
            // later fields.
            val parts = line.split("|")
            // Only name and isVertical are required; fields 3 to 5 may be missing or empty and
            // become null, e.g. "Dawn|true||44|60" gives imageURL null, dimensions "44" and "60".
            if (parts.size < 2) return@mapNotNull null

            // A row that fails to build is dropped rather than failing the whole list.
            try {
                DeploymentMapData(
                    name = parts[0].trim(),
                    isVertical = parts[1].trim(),
                    imageURL = parts.getOrNull(2)?.trim()?.takeIf { it.isNotEmpty() },
                    npsMapDimensionsX = parts.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() },
                    npsMapDimensionsY = parts.getOrNull(4)?.trim()?.takeIf { it.isNotEmpty() }
                )
            } catch (e: Exception) {
                null
            }
        }
    }

}
