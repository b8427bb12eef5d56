/*
 * Resolves a game system name to its scoring rulesets. 10th edition uses a built-in ruleset, while
 * 11th edition and Age of Sigmar 4th edition decode cached JSON from two separate stores and map
 * it. An unknown name, missing cache text or decoding failure yields an empty list rather than an
 * error.
 */
package com.selvivia.forcesmodels.scoring

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cache.GameDatacardsStore
import com.selvivia.forcesmodels.cache.MissionsCacheManager
import com.selvivia.forcesmodels.missions.AoSBattlePackData
import com.selvivia.forcesmodels.missions.GameDatacardsMissionFile
import com.selvivia.forcesmodels.scoring.data.AoS4eScoringMapper
import com.selvivia.forcesmodels.scoring.data.W40k10eScoringRuleset
import com.selvivia.forcesmodels.scoring.data.W40k11eScoringMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Maps a game system name to its scoring rulesets, built-in or decoded from cached mission data.
 */
class ScoringConfigurationCatalog(
    private val datacardsStore: GameDatacardsStore = GameDatacardsStore(),
    private val missionsCache: MissionsCacheManager = MissionsCacheManager()
) {
    /**
     * Skipping unknown keys and parsing leniently lets cached files with extra fields still
     * decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Decoding runs on the Default dispatcher. A null name, or one not exactly equal to an enum
     * constant's name, returns an empty list.
     */
    suspend fun rulesetsFor(gameSystemName: String?): List<ScoringRuleset> = withContext(Dispatchers.Default) {
        val system = GameSystem.entries.firstOrNull { it.name == gameSystemName } ?: return@withContext emptyList()
        when (system) {
            GameSystem.warhammer40k10thEdition -> listOf(W40k10eScoringRuleset.ruleset)
            // listOfNotNull turns a missing or undecodable cache into an empty list.
            GameSystem.warhammer40k11thEdition -> listOfNotNull(cached11e())
            GameSystem.warhammerAgeOfSigmar4thEdition -> listOfNotNull(cachedAoS(system))
            else -> emptyList()
        }
    }

    private fun cached11e(): ScoringRuleset? {
        val text = datacardsStore.load("11th-missions") ?: return null
        // runCatching swallows decode and mapping exceptions, so malformed text returns null.
        return runCatching {
            W40k11eScoringMapper.toRuleset(json.decodeFromString<GameDatacardsMissionFile>(text))
        }.getOrNull()
    }

    private suspend fun cachedAoS(system: GameSystem): ScoringRuleset? {
        val text = missionsCache.getCachedAosData(system) ?: return null
        return runCatching {
            AoS4eScoringMapper.toRuleset(json.decodeFromString<AoSBattlePackData>(text))
        }.getOrNull()
    }
}
