package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.network.DownloadProgress
import com.selvivia.forcesmodels.network.GameDatacardsService
import com.selvivia.forcesmodels.network.NetworkException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

/**
 * Network service for downloading Age of Sigmar mission data.
 *
 * Uses the game-datacards datasource:
 *   - fetches the battlepack index and picks the current battlepack
 *   - fetches that battlepack's file
 */
class AoSMissionsNetworkService {

    private val gameDatacardsService = GameDatacardsService()
    /**
     * Lenient decoding with unknown keys ignored lets the index and pack files carry fields the
     * data classes don't declare. The same instance also serves battlePackToJson and
     * parseBattlePackJson, so those two round-trip with these settings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Download the current AoS battle pack (battleplans, battle tactics and deployments)
     */
    suspend fun downloadBattlePack(): AoSBattlePackData {
        // The two fetches must run in this order, because the decoded index names the file of the
        // battlepack to request next.
        val indexJson = gameDatacardsService.fetchAosBattlepackIndex()
        val index = json.decodeFromString<GameDatacardsAoSBattlepackIndexFile>(indexJson)

        // When pickCurrent finds no battlepack it returns null, which becomes a NetworkException
        // before any pack file is requested.
        val current = AoSGameDatacardsMissionMapper.pickCurrent(index)
            ?: throw com.selvivia.forcesmodels.network.NetworkException(
                "No AoS battlepacks found in game-datacards datasource"
            )

        val packJson = gameDatacardsService.fetchAosBattlepack(current.file)
        val packFile = json.decodeFromString<GameDatacardsAoSBattlepackFile>(packJson)
        // The raw pack file is mapped into AoSBattlePackData, the shape every other method here
        // consumes.
        return AoSGameDatacardsMissionMapper.toAoSBattlePackData(packFile)
    }

    /**
     * Download battle pack and return as CSV-like strings
     * Returns Triple of (battleplans, battleTactics, deployments) in CSV format
     */
    suspend fun downloadAllData(): Triple<String, String, String> {
        // Each call downloads afresh, since nothing is cached between calls.
        val battlePack = downloadBattlePack()
        return battlePackToCsv(battlePack)
    }

    /**
     * Download with progress tracking
     */
    fun downloadWithProgress(): Flow<DownloadProgress> = flow {
        // Starting is emitted before any network work, so collectors see it even when the download
        // then fails.
        emit(DownloadProgress.Starting)

        // Any exception from fetching, decoding, mapping or formatting is emitted as Failed rather
        // than thrown to the collector. Only its message is kept, wrapped in a new
        // NetworkException.
        try {
            val battlePack = downloadBattlePack()

            val (battleplans, battleTactics, deployments) = battlePackToCsv(battlePack)

            // Each section already ends with a newline, so appendLine leaves a blank line before
            // the next fixed header.
            val combinedContent = buildString {
                appendLine("=== BATTLEPLANS ===")
                appendLine(battleplans)
                appendLine("=== BATTLE TACTICS ===")
                appendLine(battleTactics)
                appendLine("=== DEPLOYMENTS ===")
                appendLine(deployments)
            }

            emit(DownloadProgress.Completed(combinedContent))

        } catch (e: Exception) {
            emit(DownloadProgress.Failed(NetworkException("Download failed: ${e.message}")))
        }
    }

    /**
     * Download only battleplans
     */
    suspend fun downloadBattleplans(): List<AoSBattleplanData> {
        // The whole pack is fetched and the other lists are discarded.
        return downloadBattlePack().battleplans
    }

    /**
     * Download only battle tactics
     */
    suspend fun downloadBattleTactics(): List<AoSBattleTacticData> {
        return downloadBattlePack().battleTactics
    }

    /**
     * Columns are separated by '|', and each section starts with a header row naming its columns.
     */
    private fun battlePackToCsv(battlePack: AoSBattlePackData): Triple<String, String, String> {
        val battleplansCsv = buildString {
            appendLine("id|name|table|description|victory_conditions|underdog_mechanic|special_rules|twists")
            // Null optional fields are written as empty strings, so every row keeps eight columns.
            // For example, a battleplan with all four optional fields null becomes
            // "bp1|Name|T|Desc||||".
            battlePack.battleplans.forEach { bp ->
                appendLine("${bp.id}|${bp.name}|${bp.table}|${bp.description}|${bp.victoryConditions ?: ""}|${bp.underdogMechanic ?: ""}|${bp.specialRules ?: ""}|${bp.twists ?: ""}")
            }
        }

        val tacticsCsv = buildString {
            appendLine("id|name|category|card_number|description")
            battlePack.battleTactics.forEach { tactic ->
                appendLine("${tactic.id}|${tactic.name}|${tactic.category}|${tactic.cardNumber}|${tactic.description}")
            }
        }

        val deploymentsCsv = buildString {
            appendLine("id|name|type|description|setup_restrictions")
            // A null setupRestrictions is likewise blanked, keeping five columns per row.
            battlePack.deployments.forEach { deployment ->
                appendLine("${deployment.id}|${deployment.name}|${deployment.type}|${deployment.description}|${deployment.setupRestrictions ?: ""}")
            }
        }

        return Triple(battleplansCsv, tacticsCsv, deploymentsCsv)
    }

    fun battlePackToJson(battlePack: AoSBattlePackData): String {
        return json.encodeToString(AoSBattlePackData.serializer(), battlePack)
    }

    /**
     * Reverses battlePackToJson using the same lenient settings, so unknown keys in the string are
     * ignored.
     */
    fun parseBattlePackJson(jsonString: String): AoSBattlePackData {
        return json.decodeFromString<AoSBattlePackData>(jsonString)
    }

    fun close() {
        // Closes the GameDatacardsService this instance created for itself in its field
        // initializer.
        gameDatacardsService.close()
    }
}
