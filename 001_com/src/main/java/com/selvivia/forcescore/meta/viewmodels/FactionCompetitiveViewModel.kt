package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.meta.models.MetaTimeWindow
import com.selvivia.forcescore.tournaments.models.BCPFactionNameMatcher
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.BCPPointsAllocationDTO
import com.selvivia.forcescore.tournaments.models.BCPSynergyValidationDTO
import com.selvivia.forcescore.tournaments.models.BCPTopSelectionGroup
import com.selvivia.forcescore.tournaments.models.BCPUnitInclusionQuadrantDTO
import com.selvivia.forcescore.tournaments.models.BCPUnitMonthlyTrendsDTO
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * View model backing the competitive sections (Unit Usage & Inclusion Rate, Points Allocation,
 * Faction Trends, Model Synergy Validation, Top Selections) for a single faction.
 *
 * UI state:
 * - `inclusion`, `pointsAllocation`, `trends`, `synergyValidation`, `topSelections`: the
 *   per-faction section data, each `null`/empty when there isn't enough data for it.
 * - `isEmpty`: every section and the faction record came back empty.
 */
class FactionCompetitiveViewModel(
    private val repository: TournamentResultsRepository,
    private val faction: String,
    private val gameSystem: String?,
    private val edition: String? = null,
) : ViewModel() {
    private val _inclusion = MutableStateFlow<BCPUnitInclusionQuadrantDTO?>(viewModelScope, null)

    @NativeCoroutinesState
    val inclusion = _inclusion.asStateFlow()

    private val _pointsAllocation = MutableStateFlow<BCPPointsAllocationDTO?>(viewModelScope, null)

    @NativeCoroutinesState
    val pointsAllocation = _pointsAllocation.asStateFlow()

    private val _trends = MutableStateFlow<BCPUnitMonthlyTrendsDTO?>(viewModelScope, null)

    @NativeCoroutinesState
    val trends = _trends.asStateFlow()

    private val _synergyValidation = MutableStateFlow<BCPSynergyValidationDTO?>(viewModelScope, null)

    @NativeCoroutinesState
    val synergyValidation = _synergyValidation.asStateFlow()

    /**
     * A failed fetch, too little data, or a game system with no selection fields all leave this
     * empty.
     */
    private val _topSelections = MutableStateFlow<List<BCPTopSelectionGroup>>(viewModelScope, emptyList())

    @NativeCoroutinesState
    val topSelections = _topSelections.asStateFlow()

    private val _factionRecord = MutableStateFlow<BCPFactionStatDTO?>(viewModelScope, null)

    /**
     * The subject faction's overall result line, taken from the same field fetch used for the
     * player total so it costs no extra round-trip.
     */
    @NativeCoroutinesState
    val factionRecord = _factionRecord.asStateFlow()

    /**
     * This stays 0 until the first load finishes. For example, field entries with 12 and 30
     * players give 42.
     */
    private val _totalTournamentPlayers = MutableStateFlow(viewModelScope, 0)

    /**
     * Total tournament players recorded across the whole faction field for the current
     * game-system [gameSystem]. 0 before the first load or if the field fetch failed.
     */
    @NativeCoroutinesState
    val totalTournamentPlayers = _totalTournamentPlayers.asStateFlow()

    private val _isLoading = MutableStateFlow(viewModelScope, false)

    @NativeCoroutinesState
    val isLoading = _isLoading.asStateFlow()

    private val _isEmpty = MutableStateFlow(viewModelScope, false)

    @NativeCoroutinesState
    val isEmpty = _isEmpty.asStateFlow()

    private var hasStarted = false

    private var loadJob: Job? = null

    /**
     * Changing this before start() only stores the value, and the first load then uses it.
     */
    private val _timeWindow = MutableStateFlow(viewModelScope, MetaTimeWindow.LAST_YEAR)

    /** Selected rolling window for the competitive data; a window change refetches once started.
     *  Defaults to [MetaTimeWindow.LAST_YEAR]. */
    @NativeCoroutinesState
    val timeWindow = _timeWindow.asStateFlow()

    fun start() {
        // Later calls do nothing. Use reload() to fetch again.
        if (hasStarted) return
        hasStarted = true
        load()
    }

    fun reload() {
        load()
    }

    /** Switch the competitive window and refetch. No-op if unchanged. */
    fun setTimeWindow(window: MetaTimeWindow) {
        // Returning before the write means selecting the current window emits nothing and triggers
        // no refetch.
        if (window == _timeWindow.value) return
        _timeWindow.value = window
        // Only refetch once the data sections have kicked off; before start() they fetch lazily.
        if (hasStarted) load()
    }

    private fun load() {
        // Each call cancels any earlier load before launching its own coroutine, so only the
        // latest reload or window change publishes.
        loadJob?.cancel()
        loadJob = viewModelScope.coroutineScope.launch {
            _isLoading.value = true

            // The window is read once here, so every fetch in this load uses the same number of
            // days even if the window changes while it runs.
            val days = _timeWindow.value.competitiveDays

            // One field fetch: used both to resolve the subject faction's display name for the
            // BCP endpoints below and to pull the field total. Run first so the section fetches
            // can target the correct BCP faction name.
            val field = runCatching {
                // A failed field fetch becomes an empty list. There is then no record and a player
                // total of 0, and the section fetches fall back to our own faction name.
                repository.getFactions(gameSystem, edition, days = days)
            }.getOrNull().orEmpty()
            ensureActive()

            // Map our faction name onto one of the BCP faction names in the field.
            val resolvedName = BCPFactionNameMatcher.resolve(faction, field.map { it.factionName })

            // Our own faction's record for this scope, matched to the resolved BCP name.
            // Null when there's no match.
            val ownRecord = field.firstOrNull { it.factionName == resolvedName }
            // Name used for the section fetches; falls back to our own name when unmatched.
            val bcpFaction = ownRecord?.factionName ?: faction
            // This is null when the field fetch failed or no entry matched the resolved name.
            _factionRecord.value = ownRecord
            // Sum of players across the whole field.
            _totalTournamentPlayers.value = field.sumOf { it.playerCount }

            // Fetch the five sections concurrently; each failure degrades to "no section" rather
            // than failing the whole tab.
            val inclusionD = async {
                // The async blocks are children of the launched coroutine, so the four sections
                // and the selection fields are fetched in parallel.
                runCatching { repository.getUnitInclusionQuadrant(bcpFaction, gameSystem, edition, days) }
                    .getOrNull()
            }
            val pointsD = async {
                runCatching { repository.getPointsAllocation(bcpFaction, gameSystem, edition, days) }
                    .getOrNull()
            }
            // Trends ignore the selected window, so they are the same for every window.
            val trendsD = async {
                // Trends take no day window.
                runCatching { repository.getUnitMonthlyTrends(bcpFaction, gameSystem, edition) }
                    .getOrNull()
            }
            val synergyD = async {
                runCatching { repository.getSynergyValidation(bcpFaction, gameSystem, edition, days) }
                    .getOrNull()
            }
            // Top selections: one fetch per field the game system defines.
            val selectionDs = TournamentGameSystem.forApiKey(gameSystem)
                ?.topSelectionFields
                .orEmpty()
                .map { field ->
                    field to async {
                        // A failed fetch becomes an empty list, which the filter below drops from
                        // the published groups.
                        runCatching {
                            repository.getTopSelections(field, bcpFaction, gameSystem, edition, days)
                        }
                            .getOrNull().orEmpty()
                    }
                }

            // A result without enough data is treated the same as a failed fetch and is published
            // as null.
            val inclusionResult = inclusionD.await()?.takeIf { it.hasEnoughData }
            val pointsResult = pointsD.await()?.takeIf { it.hasEnoughData }
            val trendsResult = trendsD.await()?.takeIf { it.hasEnoughData }
            // Needs enough data and at least one checked pair.
            val synergyResult = synergyD.await()?.takeIf { it.hasEnoughData && it.totalPairsChecked > 0 }
            // Materialise each selection field with its (possibly empty) await; drop empties at the
            // end so a section with no data simply doesn't render.
            val topSelectionResults = selectionDs
                .map { (sectionField, deferred) -> BCPTopSelectionGroup(sectionField, deferred.await()) }
                .filter { it.selections.isNotEmpty() }

            // These are written only after every fetch has been awaited, and there is no
            // suspension between them, so collectors never see some sections refreshed and others
            // stale.
            _inclusion.value = inclusionResult
            _pointsAllocation.value = pointsResult
            _trends.value = trendsResult
            _synergyValidation.value = synergyResult
            _topSelections.value = topSelectionResults

            // Empty only when every section + the overall record came back absent.
            _isEmpty.value = inclusionResult == null &&
                pointsResult == null &&
                trendsResult == null &&
                synergyResult == null &&
                topSelectionResults.isEmpty() &&
                ownRecord == null

            // This is cleared only after all sections and isEmpty are set, so the empty state is
            // never shown while a load is still in progress.
            _isLoading.value = false
            ForcesLog.d(
                "FORCES: Meta: Competitive sections for '$faction' (BCP '$bcpFaction') — " +
                    "record=${ownRecord != null}, inclusion=${inclusionResult != null}, " +
                    "points=${pointsResult != null}, trends=${trendsResult != null}, " +
                    "synergyValidation=${synergyResult != null}, " +
                    "topSelections=${topSelectionResults.size}",
            )
        }
    }
}
