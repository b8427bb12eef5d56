package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.meta.models.BasicGameSystemTypeReportDTO
import com.selvivia.forcescore.meta.models.FactionDetachmentsDTO
import com.selvivia.forcescore.meta.models.MetaTimeWindow
import com.selvivia.forcescore.meta.models.UnitMetaStatDTO
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

open class MetaArmyViewModel(
    private val metaRepository: MetaRepository,
    private val thumbnailRepository: UnitThumbnailRepository = UnitThumbnailRepositoryImpl()
) : ViewModel() {
    private val _report = MutableStateFlow<BasicGameSystemTypeReportDTO?>(viewModelScope, null)
    @NativeCoroutinesState
    val report: StateFlow<BasicGameSystemTypeReportDTO?> = _report.asStateFlow()

    private val _isLoading = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _sortOption = MutableStateFlow(viewModelScope, UnitSortOption.POPULARITY)
    @NativeCoroutinesState
    val sortOption: StateFlow<UnitSortOption> = _sortOption.asStateFlow()

    /** unitMetaStats, sorted by the selected option. */
    private val _sortedStats = MutableStateFlow<List<UnitMetaStatDTO>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val sortedStats: StateFlow<List<UnitMetaStatDTO>> = _sortedStats.asStateFlow()

    /** Unit name -> thumbnail for the loaded report's roster. */
    private val _thumbnails = MutableStateFlow<Map<String, UnitThumbnail>>(viewModelScope, emptyMap())
    @NativeCoroutinesState
    val thumbnails: StateFlow<Map<String, UnitThumbnail>> = _thumbnails.asStateFlow()

    /** Detachments for the current system+type; null until loaded or if loading failed. */
    private val _detachments = MutableStateFlow<FactionDetachmentsDTO?>(viewModelScope, null)
    @NativeCoroutinesState
    val detachments: StateFlow<FactionDetachmentsDTO?> = _detachments.asStateFlow()

    /** Selected detachment filter, or null for the whole army. */
    private val _selectedDetachment = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val selectedDetachment: StateFlow<String?> = _selectedDetachment.asStateFlow()

    /** Selected analysis window; defaults from the game system's reported name (see MetaTimeWindow). */
    private val _timeWindow = MutableStateFlow(viewModelScope, MetaTimeWindow.DEFAULT)
    @NativeCoroutinesState
    val timeWindow: StateFlow<MetaTimeWindow> = _timeWindow.asStateFlow()

    /**
     * Both stay null until the first retrieveReport call; until then the detachment and window
     * setters only record the choice.
     */
    private var loadedGameSystem: String? = null
    private var loadedType: String? = null
    /** True once the user picks a window explicitly; blocks auto-adjust on later loads. */
    private var windowChosenByUser = false

    init {
        viewModelScope.coroutineScope.launch {
            // This re-sorts whenever either the report or the sort option changes, so neither
            // setter needs to sort.
            combine(report, sortOption) { rep, option ->
                val stats = rep?.unitMetaStats ?: return@combine emptyList()
                // sortedByDescending is stable, so tied units keep the report's order.
                when (option) {
                    UnitSortOption.POPULARITY -> stats.sortedByDescending { it.percentOfArmiesContaining }
                    UnitSortOption.AVERAGE_COUNT -> stats.sortedByDescending { it.meanAmount }
                    UnitSortOption.MOST_COMMON -> stats.sortedByDescending { it.mostCommonAmount }
                }
            }.collect { _sortedStats.value = it }
        }
    }

    fun setSortOption(option: UnitSortOption) {
        _sortOption.value = option
    }

    /** Null filters to whole-army stats; a detachment name filters to that detachment.
     *  Re-fetches only when the selection actually changes. */
    fun setSelectedDetachment(detachment: String?) {
        // Selecting the current value again triggers no request.
        if (_selectedDetachment.value == detachment) return
        _selectedDetachment.value = detachment
        val gs = loadedGameSystem
        val ty = loadedType
        // Before any report has been requested, this only records the selection; the next
        // retrieveReport picks it up through its default argument.
        if (gs != null && ty != null) retrieveReport(gs, ty, detachment)
    }

    /** Changes the analysis window and re-fetches the report with the new startDate.
     *  Marks it user-chosen so auto-adjust never overrides it this session. */
    fun setTimeWindow(window: MetaTimeWindow) {
        windowChosenByUser = true
        // The flag is set before the identity check, so picking the already-selected window still
        // stops later loads from auto-adjusting it.
        if (_timeWindow.value === window) return
        _timeWindow.value = window
        val gs = loadedGameSystem
        val ty = loadedType
        if (gs != null && ty != null) retrieveReport(gs, ty, _selectedDetachment.value)
    }

    /**
     * The default is read at each call, so callers that omit the detachment get the current
     * filter.
     */
    fun retrieveReport(gameSystem: String, type: String, detachment: String? = _selectedDetachment.value) {
        // Record the call context so detachment changes can re-fetch without re-plumbing system/type.
        loadedGameSystem = gameSystem
        loadedType = type
        // Until the user chooses a window explicitly, pick the default window for this system.
        if (!windowChosenByUser) {
            // This runs before the coroutine starts, so the startDate read below already uses the
            // adjusted window.
            _timeWindow.value = MetaTimeWindow.defaultForReportedName(gameSystem)
        }
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            // Each load clears the previous error before it starts.
            _error.value = null
            try {
                val rep = metaRepository.getArmyReport(gameSystem, type, detachment, _timeWindow.value.startDate())
                // The report is published before the thumbnail lookup, so if that lookup throws,
                // the new stats stay visible alongside the error.
                _report.value = rep
                // Resolve thumbnails for the whole roster in one batched lookup.
                val names = rep.unitMetaStats.map { unit -> unit.name }
                _thumbnails.value = thumbnailRepository.getThumbnailsForRoster(names, gameSystem)
            } catch (e: Exception) {
                // Exceptions with no message fall back to this generic text.
                _error.value = e.message ?: "Failed to load army report"
            } finally {
                _isLoading.value = false
            }
        }
        // Best-effort: a failure just clears the detachments.
        viewModelScope.coroutineScope.launch {
            try {
                _detachments.value = metaRepository.getDetachments(gameSystem, type)
            } catch (_: Exception) {
                _detachments.value = null
            }
        }
    }
}
