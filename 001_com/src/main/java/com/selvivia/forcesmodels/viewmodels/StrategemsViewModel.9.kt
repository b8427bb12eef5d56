package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.appdatabase.stratagems.FactionMapping
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.cache.StratagemsCacheManager
import com.selvivia.forcesmodels.stratagems.FactionData
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for Stratagems screen using KMP ViewModel pattern.
 */
open class StrategemsViewModel : ViewModel() {

    private val cacheManager = StratagemsCacheManager()

    internal val _factions = MutableStateFlow<List<FactionData>>(emptyList())

    private val _searchQuery = MutableStateFlow("")

    private val _groupResults = MutableStateFlow(false)
    
    /**
     * Read from cacheManager during construction, which works only because cacheManager is
     * declared above; moving it below these properties would leave it uninitialised when they run.
     */
    private val _showBoardingActions = MutableStateFlow(loadBoardingActionsPreference())
    
    private val _showCore = MutableStateFlow(loadShowCorePreference())
    
    private val _showChallenger = MutableStateFlow(loadShowChallengerPreference())

    /**
     * Tolerates extra fields and non-strict JSON syntax in the input.
     */
    private val gameDatacardsJson = kotlinx.serialization.json.Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Set group results preference
     */
    fun setGroupResults(group: Boolean) {
        viewModelScope.coroutineScope.launch {
            // Only the state changes here; this value is not persisted and filters are not
            // re-applied.
            _groupResults.value = group
        }
    }

    /**
     * Set whether to show core stratagems
     */
    fun setShowCore(show: Boolean) {
        viewModelScope.coroutineScope.launch {
            _showCore.value = show
            saveShowCorePreference(show)
            // Filters are re-applied after saving so the visible list reflects the new setting at
            // once.
            applyCurrentFilters()
        }
    }

    /**
     * Set whether to show Challenger Deck actions
     */
    fun setShowChallenger(show: Boolean) {
        viewModelScope.coroutineScope.launch {
            _showChallenger.value = show
            saveShowChallengerPreference(show)
            applyCurrentFilters()
        }
    }

    /**
     * Apply current filters to stratagems (called when filter changes)
     */
    private fun applyCurrentFilters() {
        applyFilters()
    }

    /**
     * Check if a stratagem matches the search query (with typographic quotes normalized for comparison).
     */
    private fun matchesSearch(stratagem: StratagemData): Boolean {
        val query = _searchQuery.value
        // An empty query keeps every stratagem.
        if (query.isEmpty()) return true

        // Normalize both query and stratagem fields
        val queryLower = query.lowercase()
        // Both sides are normalised the same way, so a query typed with a straight apostrophe
        // still matches text that uses curly ones.
        val queryNormalized = normalizeApostrophes(queryLower)

        val nameNormalized = normalizeApostrophes(stratagem.name.lowercase())
        val typeNormalized = normalizeApostrophes(stratagem.type.lowercase())
        val phaseNormalized = normalizeApostrophes(stratagem.phase.lowercase())
        val descriptionNormalized = normalizeApostrophes(stratagem.descriptionPlain.lowercase())

        // Get faction name from faction ID
        val factionName = _factions.value.firstOrNull { it.id == stratagem.factionId }?.name
        val factionNameNormalized = factionName?.let { normalizeApostrophes(it.lowercase()) }

        // Each field is a plain substring test. If no faction has this id, factionNameNormalized
        // is null and the faction name is simply not searched.
        return nameNormalized.contains(queryNormalized) ||
                typeNormalized.contains(queryNormalized) ||
                phaseNormalized.contains(queryNormalized) ||
                descriptionNormalized.contains(queryNormalized) ||
                factionNameNormalized?.contains(queryNormalized) == true
    }

    /**
     * Check if a stratagem should be shown based on current preferences.
     */
    private fun shouldShowStratagem(stratagem: StratagemData): Boolean {
        // Check Boarding Actions preference
        if (!_showBoardingActions.value) {
            // Case-insensitive substring test, so any type containing "boarding" anywhere is
            // hidden.
            val isBoardingAction = stratagem.type.contains("Boarding", ignoreCase = true)
            if (isBoardingAction) return false
        }

        // Check Challenger Deck preference
        if (!_showChallenger.value) {
            val isChallengerAction = stratagem.type.contains("Challenger", ignoreCase = true)
            if (isChallengerAction) return false
        }

        return true
    }

    /**
     * Check if a stratagem should be shown based on core filter.
     */
    private fun shouldShowCore(stratagem: StratagemData): Boolean {
        // A stratagem counts as core if its prefix is "CORE" or it has no detachment (null or
        // empty). Non-core stratagems always pass; core ones pass only while _showCore is on.
        val isCoreStratagem = stratagem.factionPrefix == "CORE" || stratagem.detachment.isNullOrEmpty()
        return !isCoreStratagem || _showCore.value
    }

    /**
     * Helper to find faction by name from already-filtered faction list.
     * Includes debug logging to help diagnose faction matching issues.
     */
    internal fun findFactionByName(name: String): FactionData? {
        val nameLower = name.lowercase()
        ForcesLog.d("[StrategemsViewModel] findFactionByName searching for: '$name' (lowercase: '$nameLower')")
        ForcesLog.d("[StrategemsViewModel]   Available factions (${_factions.value.size}):")
        // Only the first five factions are logged, to keep the output short.
        _factions.value.take(5).forEach { f ->
            ForcesLog.d("[StrategemsViewModel]     - id='${f.id}', name='${f.name}'")
        }
        if (_factions.value.size > 5) {
            ForcesLog.d("[StrategemsViewModel]     ... and ${_factions.value.size - 5} more")
        }

        // First match in list order wins, and a match can be exact or a substring either way
        // round, so "marines" matches a faction named "space marines". An empty name matches the
        // first faction, since every string contains "".
        val match = _factions.value.firstOrNull { faction ->
            val factionNameLower = faction.name.lowercase()
            val exactMatch = factionNameLower == nameLower
            val containsMatch = factionNameLower.contains(nameLower)
            val reverseMatch = nameLower.contains(factionNameLower)

            if (exactMatch || containsMatch || reverseMatch) {
                ForcesLog.d("[StrategemsViewModel]   Match found: '${faction.name}' (exact=$exactMatch, factionContains=$containsMatch, nameContains=$reverseMatch)")
            }

            exactMatch || containsMatch || reverseMatch
        }

        if (match == null) {
            ForcesLog.d("[StrategemsViewModel]   No faction match found")
        }
        return match
    }

    /**
     * Helper to extract faction prefix from name.
     * Delegates to FactionMapping.
     */
    internal fun extractFactionPrefixFromName(name: String): String? {
        return FactionMapping.prefixForName(name)
    }

    /**
     * Get all faction prefixes for a faction ID.
     */
    internal fun getFactionPrefixes(factionId: String): List<String> {
        // Map hardcoded faction IDs to their prefixes (and related sub-faction prefixes)
        return when (factionId) {
            "AC" -> listOf("AC")
            "AE" -> listOf("AE", "AEL")
            "AM" -> listOf("AM")
            "AS" -> listOf("AS", "SoB")
            "CD" -> listOf("CD")
            "DG" -> listOf("DG")
            "EC" -> listOf("EC")
            "GC" -> listOf("GC")
            "GK" -> listOf("GK")
            "QI" -> listOf("QI", "IK")
            "QT" -> listOf("QT", "CK")
            "SM" -> listOf("SM", "BA", "DA", "SW", "IF", "IH", "RG", "SAL", "UM", "WS", "BT", "DW")
            "TS" -> listOf("TS")
            "WE" -> listOf("WE")
            "AdM" -> listOf("AdM")
            "CSM" -> listOf("CSM", "AL", "BL", "IW", "NL", "WB")
            "DRU" -> listOf("DRU", "DE")
            "LoV" -> listOf("LoV", "LOV")
            "NEC" -> listOf("NEC")
            "ORK" -> listOf("ORK")
            "TAU" -> listOf("TAU")
            "TYR" -> listOf("TYR")
            else -> listOf(factionId) // Fallback: treat the faction ID as the prefix
        }
    }

    // Preference storage — persisted via StratagemsCacheManager
    private fun loadSortPreference(): StratagemSortOption {
        val saved = cacheManager.getSortPreference()
        // valueOf throws for any string that is not a constant name, including an empty one, so
        // the catch covers unknown or missing values.
        return try {
            StratagemSortOption.valueOf(saved)
        } catch (e: Exception) {
            StratagemSortOption.NAME_ASC
        }
    }

    private fun saveSortPreference(option: StratagemSortOption) {
        // Stored as the enum constant's name, which loadSortPreference reads back with valueOf.
        // Renaming a constant makes old saved values unreadable, and they fall back to NAME_ASC.
        cacheManager.saveSortPreference(option.name)
    }

    private fun loadBoardingActionsPreference(): Boolean {
        return cacheManager.getBoardingActionsPreference()
    }

    private fun saveBoardingActionsPreference(show: Boolean) {
        cacheManager.saveBoardingActionsPreference(show)
    }

    private fun loadShowCorePreference(): Boolean {
        return cacheManager.getShowCorePreference()
    }

    private fun saveShowCorePreference(show: Boolean) {
        cacheManager.saveShowCorePreference(show)
    }

    private fun loadShowChallengerPreference(): Boolean {
        return cacheManager.getShowChallengerPreference()
    }

    private fun saveShowChallengerPreference(show: Boolean) {
        cacheManager.saveShowChallengerPreference(show)
    }

    /**
     * Normalize apostrophes in text: convert typographic apostrophes (' and ') to regular apostrophes ('),
     * and typographic quotes (" and ") to regular quotes ("), so contractions and quoted terms
     * are matched consistently.
     */
    private fun normalizeApostrophes(text: String): String {
        // Each replacement swaps one char for one char, so the string length never changes.
        return text
            .replace('\u2018', '\'') // Left single quotation mark → apostrophe
            .replace('\u2019', '\'') // Right single quotation mark → apostrophe
            .replace('\u201C', '"')  // Left double quotation mark → double quote
            .replace('\u201D', '"')  // Right double quotation mark → double quote
    }
}
