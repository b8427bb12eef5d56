/*
 * Exposes a loaded force and its source file as read-only state flows for the UI, with most values
 * fixed at construction from the force's roster, game system and subdivisions. A nested insights
 * model processes the force in the view model scope, and its summary is mirrored into
 * forceSummary. When a meta repository is supplied and isPro is true, a second coroutine fetches
 * meta reports and turns the first one into per-faction rankings, raising a loading flag around
 * the fetch.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.models.ArmyRanking
import com.selvivia.forcescore.models.KeywordDetectedSnippet
import com.selvivia.forcesmodels.ForceInterface
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The file parameters are nullable and shown as given. metaRepository and isPro default to null
 * and false, so rankings stay empty unless a caller opts in to both.
 */
class FileInfoViewModel(
    private val force: ForceInterface,
    availableSnippets: List<KeywordDetectedSnippet>,
    fileName: String?,
    fileSize: String?,
    fileDirectory: String?,
    private val metaRepository: MetaRepository? = null,
    private val isPro: Boolean = false
) : ViewModel() {
    /**
     * Nothing in this class writes the file or roster flows again after seeding, so observers see
     * constant values.
     */
    private val _fileName = MutableStateFlow(fileName)
    @NativeCoroutinesState
    val fileName: StateFlow<String?> = _fileName.asStateFlow()

    private val _fileSize = MutableStateFlow(fileSize)
    @NativeCoroutinesState
    val fileSize: StateFlow<String?> = _fileSize.asStateFlow()

    private val _fileDirectory = MutableStateFlow(fileDirectory)
    @NativeCoroutinesState
    val fileDirectory: StateFlow<String?> = _fileDirectory.asStateFlow()

    // Roster metadata
    private val _battlescribeVersion = MutableStateFlow(force.roster.battleScribeVersion)
    @NativeCoroutinesState
    val battlescribeVersion: StateFlow<String> = _battlescribeVersion.asStateFlow()

    private val _gameSystemName = MutableStateFlow(force.roster.gameSystemName)
    @NativeCoroutinesState
    val gameSystemName: StateFlow<String> = _gameSystemName.asStateFlow()

    private val _gameSystemRevision = MutableStateFlow(force.roster.gameSystemRevision)
    @NativeCoroutinesState
    val gameSystemRevision: StateFlow<String> = _gameSystemRevision.asStateFlow()

    private val _generatedBy = MutableStateFlow(force.roster.generatedBy)
    @NativeCoroutinesState
    val generatedBy: StateFlow<String?> = _generatedBy.asStateFlow()

    // Game system metadata
    private val _gameSystemDisplayName = MutableStateFlow(force.gameSystem.displayName)
    @NativeCoroutinesState
    val gameSystemDisplayName: StateFlow<String> = _gameSystemDisplayName.asStateFlow()

    private val _gameSystemId = MutableStateFlow(force.gameSystem.name)
    @NativeCoroutinesState
    val gameSystemId: StateFlow<String> = _gameSystemId.asStateFlow()

    // Force-level metadata
    private val _forceName = MutableStateFlow(force.name())
    @NativeCoroutinesState
    val forceName: StateFlow<String> = _forceName.asStateFlow()

    /**
     * This counts subdivisions, while unitCount sums units across all of them; subdivisions with 3
     * and 5 units give a unitCount of 8.
     */
    private val _subdivisionCount = MutableStateFlow(force.subdivisions.size)
    @NativeCoroutinesState
    val subdivisionCount: StateFlow<Int> = _subdivisionCount.asStateFlow()

    private val _primaryCost = MutableStateFlow(force.primaryCost.toString())
    @NativeCoroutinesState
    val primaryCost: StateFlow<String> = _primaryCost.asStateFlow()

    private val _primaryCostName = MutableStateFlow(force.gameSystem.primaryCostName())
    @NativeCoroutinesState
    val primaryCostName: StateFlow<String> = _primaryCostName.asStateFlow()

    /**
     * The list has one entry per subdivision and keeps duplicates when two subdivisions share a
     * catalogue name.
     */
    private val _factions = MutableStateFlow(force.subdivisions.map { it.force.catalogueName })
    @NativeCoroutinesState
    val factions: StateFlow<List<String>> = _factions.asStateFlow()

    private val _notes = MutableStateFlow(force.roster.customNotes)
    @NativeCoroutinesState
    val notes: StateFlow<String?> = _notes.asStateFlow()

    private val _unitCount = MutableStateFlow(force.subdivisions.sumOf { it.units.size })
    @NativeCoroutinesState
    val unitCount: StateFlow<Int> = _unitCount.asStateFlow()

    // Nested insights view model for the parsed-against-keywords data.
    val insights = FileInsightsViewModel(availableSnippets)

    private val _forceSummary = MutableStateFlow("")
    @NativeCoroutinesState
    val forceSummary: StateFlow<String> = _forceSummary.asStateFlow()

    /**
     * Collection of insights.forceSummary starts only after processForce returns, and each value
     * received replaces _forceSummary.
     */
    init {
        // Process the force in the view model's coroutine scope and publish its summary.
        viewModelScope.coroutineScope.launch {
            insights.processForce(force)
            insights.forceSummary.collect { _forceSummary.value = it }
        }
    }

    private val _armyRankings = MutableStateFlow<List<ArmyRanking>>(emptyList())
    @NativeCoroutinesState
    val armyRankings: StateFlow<List<ArmyRanking>> = _armyRankings.asStateFlow()

    private val _isLoadingRankings = MutableStateFlow(false)
    @NativeCoroutinesState
    val isLoadingRankings: StateFlow<Boolean> = _isLoadingRankings.asStateFlow()

    /**
     * Kotlin runs initializers in textual order, so this block must stay below the declarations of
     * _armyRankings and _isLoadingRankings, which the launched coroutine writes.
     */
    init {
        // Only pro users get meta ranking data.
        if (metaRepository != null && isPro) {
            loadArmyRankings()
        }
    }

    /**
     * Returning before the launch when there is no repository or no faction leaves
     * isLoadingRankings false and armyRankings empty.
     */
    private fun loadArmyRankings() {
        val repo = metaRepository ?: return
        val system = force.gameSystem.reportedName()
        val factionNames = force.subdivisions.map { it.force.catalogueName }
        if (factionNames.isEmpty()) return

        viewModelScope.coroutineScope.launch {
            _isLoadingRankings.value = true
            try {
                val reports = repo.getMetaReports(system)
                // Use the first report
                val report = reports.firstOrNull() ?: return@launch
                // The report's counts are summed as a Double to give each faction's share; counts
                // A=30 and B=10 give a total of 40.
                val totalArmies = report.results.values.sumOf { it.value.toDouble() }
                // sortedByDescending is stable, so tied counts keep the report map's iteration
                // order when ranks are assigned.
                val sortedArmies = report.results.entries
                    .sortedByDescending { it.value.value }

                // Factions absent from the report are dropped, and a faction name repeated across
                // subdivisions produces a repeated ranking.
                val rankings = factionNames.mapNotNull { factionName ->
                    val entry = report.results[factionName] ?: return@mapNotNull null
                    // The share is a fraction, not a value scaled to 100: B gives 10/40 = 0.25.
                    // The zero check avoids dividing by a zero total.
                    val meta = if (totalArmies > 0.0) entry.value / totalArmies else 0.0
                    // The position in the sorted list becomes a 1-based rank, so A ranks 1 and B
                    // ranks 2.
                    val rankIndex = sortedArmies.indexOfFirst { it.key == factionName }
                    if (rankIndex < 0) return@mapNotNull null
                    ArmyRanking(
                        name = factionName,
                        ranking = rankIndex + 1,
                        percent = meta
                    )
                }
                // Rankings are published in one assignment after all have been built, so observers
                // never see a partial list.
                _armyRankings.value = rankings
            } catch (_: Exception) {
                // Meta data unavailable — leave empty, graceful degradation
            } finally {
                // The finally block also runs on the early return when no report exists, so the
                // loading flag is always cleared.
                _isLoadingRankings.value = false
            }
        }
    }
}
