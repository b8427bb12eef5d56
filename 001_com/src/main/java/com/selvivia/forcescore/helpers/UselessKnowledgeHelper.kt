/*
 * Parses a JSON string once into lists of trivia lines, keyword snippets and loading messages,
 * then serves random entries from them. The constructor decodes the file, hands the snippets to
 * FactionBadgePalette, and builds a general pool from the universal, Age of Sigmar, 40K and Old
 * World lists. hitMe reads the chosen category from the settings repository on each call, and
 * snippet matches a raw keyword against the snippet list.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.compose.components.FactionBadgePalette
import com.selvivia.forcescore.models.KeywordDetectedSnippet
import com.selvivia.forcescore.settings.SettingsRepository
import kotlin.random.Random
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class UselessKnowledgeHelper(
    jsonString: String,
    private val settingsRepository: SettingsRepository,
) {
    private val middleEarthKnowledge: List<String>
    private val bloodBowlKnowledge: List<String>
    private val theOldWorldKnowledge: List<String>
    private val trenchCrusadeKnowledge: List<String>
    private val w40k11eMottosKnowledge: List<String>
    private val proKnowledge: List<String>
    private val knowledge: List<String>
    private val keywordDetectedSnippets: List<KeywordDetectedSnippet>
    private val aiLoadingStrings: List<String>

    init {
        val json = Json {
            // JSON keys that have no matching field are skipped instead of failing the decode.
            ignoreUnknownKeys = true
        }
        val file: UselessKnowledgeFile = json.decodeFromString(jsonString)
        proKnowledge = file.pro
        middleEarthKnowledge = file.middleEarth
        bloodBowlKnowledge = file.bloodBowl
        theOldWorldKnowledge = file.theOldWorld
        trenchCrusadeKnowledge = file.trenchCrusade
        w40k11eMottosKnowledge = file.w40k11eMottos
        keywordDetectedSnippets = file.keywordDetectedSnippets
        // The palette receives the snippet list during construction, before any lookup through
        // snippet can run.
        FactionBadgePalette.register(keywordDetectedSnippets)
        aiLoadingStrings = file.aiLoadingStrings
        // Old World lines end up both in this general pool and in their own category.
        knowledge = file.universal +
            file.warhammerAgeOfSigmar +
            file.warhammer40K +
            file.theOldWorld
    }

    fun getKeywordDetectedSnippets(): List<KeywordDetectedSnippet> = keywordDetectedSnippets

    fun snippet(keyword: String): KeywordDetectedSnippet? {
        // Decode HTML entities and lowercase the keyword.
        val decodedKeyword = keyword
            .replace("&apos;", "'")
            .replace("&quot;", "\"")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .lowercase()

        // Treat underscores as spaces
        // e.g., "leviathan_dreadnought" -> "leviathan dreadnought"
        val normalizedKeyword = decodedKeyword.replace("_", " ")

        // Also try the "t'au" spelling of "tau"
        val tauNormalizedKeyword = normalizedKeyword.replace("tau ", "t'au ")

        // The first snippet in list order wins. When a snippet has a keywords list, either
        // spelling must match an entry exactly. Otherwise its keyword only has to occur inside the
        // input: "tau_empire" becomes "tau empire", which contains "tau".
        return keywordDetectedSnippets.find { snippet ->
            val keywords = snippet.keywords
            if (keywords != null) {
                keywords.contains(normalizedKeyword) || keywords.contains(tauNormalizedKeyword)
            } else {
                normalizedKeyword.contains(snippet.keyword.lowercase())
            }
        }
    }

    fun hitMe(isProSubscribed: Boolean, forcedType: UselessKnowledgeType? = null): String {
        // A stored setting name that is not in the enum falls back to all.
        val type = forcedType ?: try {
            UselessKnowledgeType.valueOf(
                settingsRepository.uselessKnowledgeType.value,
            )
        } catch (e: Exception) {
            UselessKnowledgeType.all
        }

        // Without a forced type, a non-subscriber gets a pro line about 30% of the time, because
        // nextFloat is uniform in [0, 1).
        if (forcedType == null && !isProSubscribed && Random.nextFloat() < 0.3f) {
            return proKnowledge.random()
        }

        // Categories without a branch of their own, such as allWarhammer, waos, w40k and w30k,
        // draw from the general pool.
        return when (type) {
            UselessKnowledgeType.middleEarth -> middleEarthKnowledge.random()
            UselessKnowledgeType.bb -> bloodBowlKnowledge.random()
            UselessKnowledgeType.theOldWorld -> theOldWorldKnowledge.random()
            UselessKnowledgeType.trenchCrusade -> {
                if (trenchCrusadeKnowledge.isNotEmpty()) {
                    trenchCrusadeKnowledge.random()
                } else {
                    knowledge.random() // Fall back to general knowledge if empty
                }
            }
            UselessKnowledgeType.w40k11e -> {
                if (w40k11eMottosKnowledge.isNotEmpty()) {
                    w40k11eMottosKnowledge.random()
                } else {
                    knowledge.random() // Fall back to general knowledge if empty
                }
            }
            else -> knowledge.random()
        }
    }

    fun getRandomAILoadingString(): String {
        return if (aiLoadingStrings.isNotEmpty()) {
            aiLoadingStrings.random()
        } else {
            "Strategic Analysis in Progress"
        }
    }
}
