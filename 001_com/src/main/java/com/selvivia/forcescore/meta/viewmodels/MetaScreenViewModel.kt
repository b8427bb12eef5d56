/*
 * Drives a game-system meta screen by exposing every piece of screen state as a StateFlow that a
 * native client can observe. Construction starts load(), which fetches capabilities and the newest
 * report for the current country scope. It publishes the report as faction slices, then fetches
 * the overview, and recomputes the tab list both before and after that fetch. The timeline and its
 * thumbnails are fetched only once the timeline tab is first selected. selectCountry and reload
 * restart load(), and each restart cancels the previous run through loadJob.
 */
package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.meta.models.BasicGameSystemReportDTO
import com.selvivia.forcescore.meta.models.FactionGrouping
import com.selvivia.forcescore.meta.models.FactionGroupingStyle
import com.selvivia.forcescore.meta.models.FactionSlice
import com.selvivia.forcescore.meta.models.MetaCapabilitiesDTO
import com.selvivia.forcescore.meta.models.MetaOverviewDTO
import com.selvivia.forcescore.meta.models.MetaOverviewStats
import com.selvivia.forcescore.meta.models.MetaReportDTO
import com.selvivia.forcescore.meta.models.MetaTimeWindow
import com.selvivia.forcescore.meta.models.MetaTimelineDTO
import com.selvivia.forcescore.meta.models.UnitMetaStatDTO
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.time.Clock

/**
 * groupingStyle only affects the displayed factionSlices. When thumbnailRepository is null,
 * timeline thumbnails are skipped and timelineThumbnails stays empty.
 */
class MetaScreenViewModel(
    private val metaRepository: MetaRepository,
    private val gameSystemName: String,
    private val groupingStyle: FactionGroupingStyle = FactionGroupingStyle.NONE,
    private val thumbnailRepository: UnitThumbnailRepository? = null
) : ViewModel() {

    /**
     * Starts true because init launches load() straight away, so the first frame already shows
     * loading.
     */
    private val _isLoading = MutableStateFlow(viewModelScope, true)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Holds the slices after FactionGrouping.apply. These decide whether the Synergies, Graph and
     * World Map tabs appear.
     */
    private val _factionSlices = MutableStateFlow<List<FactionSlice>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val factionSlices: StateFlow<List<FactionSlice>> = _factionSlices.asStateFlow()

    /**
     * Holds the same slices before grouping, one per faction entry in the report.
     */
    private val _rawFactionSlices = MutableStateFlow<List<FactionSlice>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val rawFactionSlices: StateFlow<List<FactionSlice>> = _rawFactionSlices.asStateFlow()

    private val _topUnits = MutableStateFlow<List<UnitMetaStatDTO>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val topUnits: StateFlow<List<UnitMetaStatDTO>> = _topUnits.asStateFlow()

    private val _latestReport = MutableStateFlow<MetaReportDTO?>(viewModelScope, null)
    @NativeCoroutinesState
    val latestReport: StateFlow<MetaReportDTO?> = _latestReport.asStateFlow()

    private val _reportTitle = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val reportTitle: StateFlow<String?> = _reportTitle.asStateFlow()

    private val _overviewStats = MutableStateFlow<MetaOverviewStats?>(viewModelScope, null)
    @NativeCoroutinesState
    val overviewStats: StateFlow<MetaOverviewStats?> = _overviewStats.asStateFlow()

    private val _overview = MutableStateFlow<MetaOverviewDTO?>(viewModelScope, null)
    @NativeCoroutinesState
    val overview: StateFlow<MetaOverviewDTO?> = _overview.asStateFlow()

    /**
     * Becomes true at the end of every load run, even when there was no report or the overview
     * request failed. A run resets it to false at its start.
     */
    private val _overviewLoaded = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val overviewLoaded: StateFlow<Boolean> = _overviewLoaded.asStateFlow()

    private val _timeline = MutableStateFlow<MetaTimelineDTO?>(viewModelScope, null)
    @NativeCoroutinesState
    val timeline: StateFlow<MetaTimelineDTO?> = _timeline.asStateFlow()

    /**
     * Holds either nothing or a one-element list wrapping the loaded timeline.
     */
    private val _timelineOrEmpty = MutableStateFlow<List<MetaTimelineDTO>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val timelineOrEmpty: StateFlow<List<MetaTimelineDTO>> = _timelineOrEmpty.asStateFlow()

    /**
     * Holds the map returned by getThumbnailsForRoster. It stays empty when there is no repository
     * or no unit names, and is set to empty when the lookup fails.
     */
    private val _timelineThumbnails = MutableStateFlow<Map<String, UnitThumbnail>>(viewModelScope, emptyMap())
    @NativeCoroutinesState
    val timelineThumbnails: StateFlow<Map<String, UnitThumbnail>> = _timelineThumbnails.asStateFlow()

    private val _isTimelineLoading = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isTimelineLoading: StateFlow<Boolean> = _isTimelineLoading.asStateFlow()

    /**
     * Guards against starting a second timeline fetch. Nothing in this class resets it after a
     * successful fetch, so later selections reuse the loaded data.
     */
    private var timelineRequested = false
    /**
     * Placeholder capabilities for this game system until load() replaces them with the fetched
     * ones.
     */
    private val _capabilities = MutableStateFlow(viewModelScope, MetaCapabilitiesDTO(gameSystemName))
    @NativeCoroutinesState
    val capabilities: StateFlow<MetaCapabilitiesDTO> = _capabilities.asStateFlow()

    private val _selectedTab = MutableStateFlow(viewModelScope, MetaTab.OVERVIEW)
    @NativeCoroutinesState
    val selectedTab: StateFlow<MetaTab> = _selectedTab.asStateFlow()

    private val _countryCode = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val countryCode: StateFlow<String?> = _countryCode.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Default tabs shown before the first load finishes.
     */
    private val _availableTabs = MutableStateFlow(viewModelScope, listOf(MetaTab.OVERVIEW, MetaTab.FACTIONS))
    @NativeCoroutinesState
    val availableTabs: StateFlow<List<MetaTab>> = _availableTabs.asStateFlow()

    /**
     * Kept so that each new load() can cancel the run still in flight.
     */
    private var loadJob: Job? = null

    init {
        load()
    }

    /**
     * Selects the visible tab. The timeline is loaded lazily the first time its tab is selected.
     */
    fun selectTab(tab: MetaTab) {
        _selectedTab.value = tab
        if (tab == MetaTab.TIMELINE) loadTimelineIfNeeded()
    }

    /**
     * The flag is set before the coroutine launches, so quick repeated selections start only one
     * fetch. A failed fetch clears the flag so the next selection retries.
     */
    private fun loadTimelineIfNeeded() {
        if (timelineRequested) return
        timelineRequested = true
        viewModelScope.launch {
            _isTimelineLoading.value = true
            try {
                val loaded = metaRepository.getTimeline(gameSystemName)
                _timeline.value = loaded
                _timelineOrEmpty.value = listOf(loaded)
                // Runs after the timeline is already published, so the timeline shows without
                // waiting for thumbnails.
                loadTimelineThumbnails(loaded)
            } catch (error: Exception) {
                ForcesLog.d("FORCES: Meta: Failed to load timeline for '$gameSystemName' — ${error.message}")
                timelineRequested = false
            } finally {
                _isTimelineLoading.value = false
            }
        }
    }

    /** Best-effort thumbnails for the hot and cooling units, resolved in one batched lookup. */
    private suspend fun loadTimelineThumbnails(timeline: MetaTimelineDTO) {
        val repository = thumbnailRepository ?: return
        // Removes duplicate names, so a unit that is both hot and cooling is looked up once. For
        // example, hot [A, B] and cooling [B] gives [A, B].
        val names = (timeline.hotUnits + timeline.coolingUnits).map { it.name }.distinct()
        if (names.isEmpty()) return
        // Any failure in the lookup becomes an empty map, so thumbnails never fail the timeline
        // load.
        _timelineThumbnails.value = runCatching {
            repository.getThumbnailsForRoster(names, gameSystemName)
        }.getOrElse { emptyMap() }
    }

    /** Switch the regional lens and reload for that scope. */
    fun selectCountry(code: String?) {
        // Selecting the same code again, including null when null is already set, does nothing and
        // starts no reload.
        if (_countryCode.value == code) return
        _countryCode.value = code
        load()
    }

    /** Reload the current view. */
    fun reload() = load()

    private fun load() {
        // Cancelling first stops an earlier run from writing results from the previous country
        // after the new run has started.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            // Clear the overview so no tab stays gated on the previous scope's data.
            _overview.value = null
            _overviewLoaded.value = false
            // Set only when a report was applied. Only in that case is the overview fetched.
            var hasReport = false
            try {
                // Discover which sub-views this game system supports — drives which tabs appear.
                _capabilities.value = metaRepository.getCapabilities(gameSystemName)
                // The interval follows the game system's default window; without a start date
                // the query is unbounded.
                val window = MetaTimeWindow.defaultForReportedName(gameSystemName)
                val now = Clock.System.now()
                val startDate = window.startDate(now)
                // The end date is sent only together with a start date. A window without a start
                // date sends both as null.
                val endDate = if (startDate != null) now.toString() else null
                val reports = metaRepository.getMetaReports(gameSystemName, _countryCode.value, startDate, endDate)
                // Only the first report in the returned list is shown.
                val report = reports.firstOrNull()
                if (report == null) {
                    // With no report, every report-derived value is cleared, so nothing from the
                    // previous scope or load stays on screen.
                    _factionSlices.value = emptyList()
                    _rawFactionSlices.value = emptyList()
                    _topUnits.value = emptyList()
                    _latestReport.value = null
                    _reportTitle.value = null
                    _overviewStats.value = null
                } else {
                    applyReport(report)
                    hasReport = true
                }
            } catch (error: Exception) {
                // Cancellation comes from a newer load() replacing this one. It is rethrown so the
                // superseded run stops instead of posting an error.
                if (error is CancellationException) throw error
                ForcesLog.d("FORCES: Meta: Failed to load '$gameSystemName' — ${error.message}")
                // A fallback text is used when the exception carries no message.
                _errorMessage.value = error.message ?: "Couldn't load this report."
            }

            // Tabs are computed here with the overview still null, so Timeline cannot appear yet.
            _availableTabs.value = computeAvailableTabs()
            // Loading ends once the report is in; the overview follows and refines the tabs.
            _isLoading.value = false

            if (hasReport) {
                try {
                    // A failure here is only logged. errorMessage stays as it is and the report
                    // tabs remain.
                    _overview.value = metaRepository.getOverview(gameSystemName)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    ForcesLog.d("FORCES: Meta: Failed to load overview for '$gameSystemName' — ${error.message}")
                }
            }
            _overviewLoaded.value = true
            // This second pass can add the Timeline tab now that the overview is known.
            _availableTabs.value = computeAvailableTabs()
        }
    }

    /**
     * Turns each faction's value into its share of the total. For values 30 and 10, the total is
     * 40 and the shares are 0.75 and 0.25. When the total is 0 or less, every share is 0f, which
     * avoids dividing by zero.
     */
    private fun applyReport(report: BasicGameSystemReportDTO) {
        val totalScore = report.results.values.sumOf { it.value }
        val slices = report.results.map { (name, data) ->
            FactionSlice(
                name,
                data.value,
                if (totalScore > 0) data.value.toFloat() / totalScore else 0f,
                data.hexColor
            )
        }

        // Stats are built from the ungrouped slices, so groupingStyle does not change them.
        _overviewStats.value = MetaOverviewStats.from(slices)
        _rawFactionSlices.value = slices
        _factionSlices.value = FactionGrouping.apply(slices, groupingStyle)
        // A report with null topUnits publishes an empty list.
        _topUnits.value = report.topUnits ?: emptyList()
        _latestReport.value = report.latestMetaReport
        _reportTitle.value = report.title
    }

    /**
     * Tab policy: Overview and Factions always; Report when a report exists; Synergies (behind its
     * remote flag) and Graph when there is faction data; Timeline when the overview has something
     * to show and its flag is on; Tournaments when the capability and its flag are on; World Map
     * when there is faction data and its flag is on.
     */
    private fun computeAvailableTabs(): List<MetaTab> {
        // Reads current state, so the result depends on which values load() has set so far.
        val caps = _capabilities.value
        return buildList {
            add(MetaTab.OVERVIEW)
            add(MetaTab.FACTIONS)
            if (_latestReport.value != null) add(MetaTab.REPORT)
            // Checks the grouped slices. When this list is empty, Synergies, Graph and World Map
            // are all left out.
            if (_factionSlices.value.isNotEmpty()) {
                if (RemoteFeatureFlags.isEnabled("meta.gamesystem.synergies")) add(MetaTab.SYNERGIES)
                add(MetaTab.GRAPH)
            }
            // The timeline shows only when the overview carries trending or cooling units or a milestone.
            val overviewValue = _overview.value
            if (overviewValue != null &&
                (overviewValue.trendingUnits.isNotEmpty() ||
                 overviewValue.coolingUnits.isNotEmpty() ||
                 overviewValue.latestMilestone != null) &&
                RemoteFeatureFlags.isEnabled("meta.gamesystem.timeline")
            ) add(MetaTab.TIMELINE)
            // Requires both the fetched capability and the remote flag. The placeholder
            // capabilities used before load() finishes decide this check until they are replaced.
            if (caps.tournaments && RemoteFeatureFlags.isEnabled("meta.gamesystem.tournament")) {
                add(MetaTab.TOURNAMENTS)
            }
            if (
                _factionSlices.value.isNotEmpty() &&
                RemoteFeatureFlags.isEnabled("meta.gamesystem.worldmap")
            ) add(MetaTab.WORLD_MAP)
        }
    }
}
