/*
 * Reads cached missions and layouts JSON from a store, decodes both and maps them into one
 * missions value. The object keeps no parsed result, so each call reads and decodes again.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.cache.GameDatacardsStore
import kotlinx.serialization.json.Json

object W40k11eMissionsCache {
    /**
     * Unknown keys are skipped and lenient parsing is on, so extra fields in cached files do not
     * fail decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    const val MISSIONS_KEY = "11th-missions"
    const val LAYOUTS_KEY = "11th-layouts"

    // Returns null when either cached file is missing or cannot be parsed.
    fun loadCached(store: GameDatacardsStore = GameDatacardsStore()): W40k11eMissions? {
        val missionsJson = store.load(MISSIONS_KEY) ?: return null
        val layoutsJson = store.load(LAYOUTS_KEY) ?: return null
        // Any decoding or mapping exception yields null instead of propagating.
        return runCatching {
            val pack = json.decodeFromString(GameDatacardsMissionFile.serializer(), missionsJson)
            val layouts = json.decodeFromString(GameDatacardsLayoutFile.serializer(), layoutsJson)
            GameDatacardsMissionMapper.toMissions(pack, layouts)
        }.getOrNull()
    }
}
