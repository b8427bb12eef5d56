/*
 * Holds the synergy screen state for one game system: the eligible factions, the selected faction,
 * and the pairings, archetypes, unit portraits and army count loaded for it. setAvailableFactions
 * fills the picker and may call select. select stores the faction and starts load, and retry
 * reruns load for the current selection. load fetches the link analysis in the view model's
 * coroutine scope. It writes results, errors and the loading flag only while that faction is still
 * selected, so a request that finishes late cannot overwrite a newer selection's state.
 */
package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.meta.models.FactionSlice
import com.selvivia.forcescore.meta.models.MetaArchetype
import com.selvivia.forcescore.meta.models.MetaArchetypes
import com.selvivia.forcescore.meta.models.UnitEdgeDTO
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A faction picker + the synergy pairings + archetypes for the picked faction.
 */
class MetaSynergiesViewModel(
    private val metaRepository: MetaRepository,
    private val gameSystemName: String,
    private val thumbnailRepository: UnitThumbnailRepository? = null,
) : ViewModel() {

    /** Factions with fewer armies than this are hidden from the picker. */
    private val minFactionArmies = 15

    private val _factions = MutableStateFlow<List<String>>(viewModelScope, emptyList())
    @NativeCoroutinesState val factions: StateFlow<List<String>> = _factions.asStateFlow()
    private val _selectedFaction = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState val selectedFaction: StateFlow<String?> = _selectedFaction.asStateFlow()
    private val _pairings = MutableStateFlow<List<UnitEdgeDTO>>(viewModelScope, emptyList())
    @NativeCoroutinesState val pairings: StateFlow<List<UnitEdgeDTO>> = _pairings.asStateFlow()
    private val _archetypes = MutableStateFlow<List<MetaArchetype>>(viewModelScope, emptyList())
    @NativeCoroutinesState val archetypes: StateFlow<List<MetaArchetype>> = _archetypes.asStateFlow()
    private val _thumbnails = MutableStateFlow<Map<String, UnitThumbnail>>(viewModelScope, emptyMap())
    @NativeCoroutinesState val thumbnails: StateFlow<Map<String, UnitThumbnail>> = _thumbnails.asStateFlow()
    private val _armiesAnalyzed = MutableStateFlow(viewModelScope, 0)
    @NativeCoroutinesState val armiesAnalyzed: StateFlow<Int> = _armiesAnalyzed.asStateFlow()
    private val _isLoading = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** Fill the picker with the factions that have enough armies, most-played
     *  first, and pick the first one when nothing eligible is selected yet. */
    fun setAvailableFactions(slices: List<FactionSlice>) {
        // For example, slices with 40, 10 and 22 armies give the 40 and 22 factions in that order,
        // and the 10 one is dropped for being under 15.
        val eligible = slices
            .filter { it.armies >= minFactionArmies }
            .sortedByDescending { it.armies }
            .map { it.name }
        _factions.value = eligible
        // The current choice is replaced when it is no longer eligible. If no faction qualifies,
        // nothing is selected and the previous selection stays.
        if (_selectedFaction.value == null || _selectedFaction.value !in eligible) {
            eligible.firstOrNull()?.let { select(it) }
        }
    }

    fun select(faction: String) {
        // Reloading is skipped only when this faction already has pairings. Reselecting a faction
        // whose load failed or came back empty fetches it again.
        if (_selectedFaction.value == faction && _pairings.value.isNotEmpty()) return
        _selectedFaction.value = faction
        load(faction)
    }

    fun retry() {
        // Does nothing when no faction has been selected yet.
        _selectedFaction.value?.let(::load)
    }

    private fun load(faction: String) {
        // Each call launches a new coroutine and earlier ones keep running, which is why every
        // write below first checks the selected faction.
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val graph = metaRepository.getLinkAnalysis(
                    gameSystemName = gameSystemName,
                    faction = faction,
                    maxNodes = 200,
                )
                // Drop a stale response if the user switched faction already.
                if (_selectedFaction.value != faction) return@launch
                _pairings.value = graph.topSynergies
                // Archetypes are derived from the same graph as the pairings.
                _archetypes.value = MetaArchetypes.from(graph)
                _armiesAnalyzed.value = graph.totalArmiesAnalyzed
                // Portraits for the featured units — best-effort: a failed
                // lookup falls back to an empty map.
                thumbnailRepository?.let { repo ->
                    val names = graph.topSynergies.flatMap { listOf(it.unitA, it.unitB) }.distinct()
                    if (names.isNotEmpty()) {
                        // A thumbnail failure is absorbed here instead of reaching the catch
                        // block, so the pairings already published stay on screen.
                        val fetched = runCatching {
                            repo.getThumbnailsForRoster(names, gameSystemName)
                        }.getOrDefault(emptyMap())
                        if (_selectedFaction.value == faction) _thumbnails.value = fetched
                    }
                }
            } catch (e: Exception) {
                ForcesLog.d("FORCES: Meta: Synergies failed for '$gameSystemName' / '$faction' — ${e.message}")
                // A failure for a faction the user has already left is only logged. It does not
                // clear the data now shown.
                if (_selectedFaction.value == faction) {
                    _pairings.value = emptyList()
                    _archetypes.value = emptyList()
                    _thumbnails.value = emptyMap()
                    // Falls back to a fixed message when the exception carries none.
                    _errorMessage.value = e.message ?: "Couldn't load synergies."
                }
            } finally {
                // This also runs after the stale-response return. When the faction has changed,
                // the newer load owns the flag, so it is left as is.
                if (_selectedFaction.value == faction) _isLoading.value = false
            }
        }
    }
}
