/*
 * Fetches monthly tournament trends and recent podium results from the repository and exposes
 * them, along with a loading flag, as state flows. start() triggers the first load once, refresh()
 * reloads only when the filters change, and reload() repeats the load with the current filters.
 * Each load cancels the one before it, runs both fetches concurrently, and turns a failed fetch
 * into null or an empty list. Results are published only if the job is still active when both
 * fetches finish.
 */
package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.tournaments.models.BCPMonthlyTrendsDTO
import com.selvivia.forcescore.tournaments.models.BCPPodiumDTO
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the tournament trends view: monthly trends and recent podiums from
 * Best Coast Pairings, filtered by this ViewModel's own game system and
 * country.
 */
class TournamentTrendsViewModel(
    private val repository: TournamentResultsRepository
) : ViewModel() {

    companion object {
        /**
         * How far back, in days, "recent podiums" reaches.
         */
        const val RECENT_PODIUM_DAYS = 90
    }

    /**
     * Null before any load finishes, when the trends fetch fails, or when the trends lack enough
     * data.
     */
    private val _monthlyTrends = MutableStateFlow<BCPMonthlyTrendsDTO?>(viewModelScope, null)
    @NativeCoroutinesState
    val monthlyTrends: StateFlow<BCPMonthlyTrendsDTO?> = _monthlyTrends.asStateFlow()

    private val _podiums = MutableStateFlow<List<BCPPodiumDTO>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val podiums: StateFlow<List<BCPPodiumDTO>> = _podiums.asStateFlow()

    private val _isLoading = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Defaults to Warhammer 40k.
    private var gameSystem: TournamentGameSystem = TournamentGameSystem.WARHAMMER_40K
    private var countryCode: String? = null
    /**
     * Makes start() load at most once; later calls return early.
     */
    private var hasStarted = false
    private var loadJob: Job? = null

    fun start() {
        if (hasStarted) return
        hasStarted = true
        load()
    }

    /**
     * Re-fetches against new game system/country filters. No-ops if
     * nothing actually changed.
     */
    fun refresh(gameSystem: TournamentGameSystem, countryCode: String?) {
        // Example: calling refresh(WARHAMMER_40K, null) right after construction matches the
        // defaults, so nothing loads.
        if (gameSystem == this.gameSystem && countryCode == this.countryCode) return
        this.gameSystem = gameSystem
        this.countryCode = countryCode
        load()
    }

    /**
     * Re-runs the load with whatever [gameSystem]/[countryCode] currently are.
     */
    fun reload() {
        load()
    }

    private fun load() {
        // The filters are copied into locals so that a refresh while this job runs cannot mix
        // filters within one load.
        val system = gameSystem
        val country = countryCode
        // Cancelling the earlier job stops a slower, older load from overwriting a newer load's
        // results.
        loadJob?.cancel()
        loadJob = viewModelScope.coroutineScope.launch {
            _isLoading.value = true

            // Each request catches its own failure, so one failing still lets the other's result
            // be published.
            val trendsDeferred = async {
                runCatching {
                    repository.getMonthlyTrends(
                        gameSystem = system.apiKey,
                        edition = system.apiEdition,
                        countryCode = country
                    )
                }.getOrNull()
            }
            val podiumsDeferred = async {
                runCatching {
                    repository.getPodiums(
                        gameSystem = system.apiKey,
                        edition = system.apiEdition,
                        days = RECENT_PODIUM_DAYS,
                        country = country
                    )
                }.getOrNull() ?: emptyList()
            }

            // Trends without enough data (hasEnoughData) are treated as absent.
            val fetchedTrends = trendsDeferred.await()?.takeIf { it.hasEnoughData }
            val fetchedPodiums = podiumsDeferred.await()
            // Throws if this job was cancelled while awaiting, so a replaced load publishes
            // nothing.
            ensureActive()

            _monthlyTrends.value = fetchedTrends
            _podiums.value = fetchedPodiums
            // Cleared only after both results are set; a cancelled job never clears it and leaves
            // that to the job that replaced it.
            _isLoading.value = false

            ForcesLog.d(
                "FORCES: Meta: Tournament trends (${system.apiKey}, country=${country}) — " +
                        "monthlyTrends=${fetchedTrends != null}, podiums=${fetchedPodiums.size}"
            )
        }
    }
}
