/*
 * Keeps the timeline's chosen metric and the podium series behind it, published as state flows for
 * the screen. The podium corpus is resolved once, from the meta game system name at construction;
 * without one, PODIUMS cannot be chosen. Choosing PODIUMS starts a background fetch only while no
 * series is held, so later switches reuse a stored series.
 */
package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.tournaments.models.BCPPodiumsTimelineDTO
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the timeline's Popularity/Podiums metric choice. The podiums series is
 * fetched lazily the first time [TimelineMetric.PODIUMS] is selected — see [select].
 */
class TimelineMetricViewModel(
    private val repository: TournamentResultsRepository,
    metaGameSystemName: String?,
) : ViewModel() {

    /** The podium corpus for the game system, or null when it has none. */
    private val corpus: TournamentGameSystem? = TournamentGameSystem.forMetaName(metaGameSystemName)

    /**
     * Lets the screen disable the Podiums option; [select] applies the same corpus check.
     */
    val isPodiumsAvailable: Boolean
        get() = corpus != null

    private val _metric = MutableStateFlow(TimelineMetric.POPULARITY)
    @NativeCoroutinesState
    val metric: StateFlow<TimelineMetric> = _metric.asStateFlow()

    private val _podiumsTimeline = MutableStateFlow<BCPPodiumsTimelineDTO?>(null)
    @NativeCoroutinesState
    val podiumsTimeline: StateFlow<BCPPodiumsTimelineDTO?> = _podiumsTimeline.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Reselecting the current metric does nothing. Since a failed fetch leaves the series null,
     * leaving PODIUMS and choosing it again refetches.
     */
    fun select(metric: TimelineMetric) {
        if (metric == _metric.value) return
        if (metric == TimelineMetric.PODIUMS && corpus == null) return
        _metric.value = metric
        if (metric == TimelineMetric.PODIUMS && _podiumsTimeline.value == null) {
            loadPodiums()
        }
    }

    private fun loadPodiums() {
        val system = corpus ?: return
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            // runCatching turns any thrown failure into null, so isLoading is still reset below.
            val result = runCatching {
                repository.getPodiumsTimeline(system.apiKey, system.apiEdition)
            }.getOrNull()
            _podiumsTimeline.value = result
            _isLoading.value = false
            // Logs the month count, or 0 when nothing was loaded.
            ForcesLog.d("FORCES: Meta: Podium timeline (${system.apiKey}) — months=${result?.months?.size ?: 0}")
        }
    }
}
