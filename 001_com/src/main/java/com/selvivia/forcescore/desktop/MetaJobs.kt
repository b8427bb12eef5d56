/*
 * Builds the desktop meta and statistics jobs, each a Compose screen over the project's meta,
 * tournament and statistics view models. Most views first ask for a game system through
 * [NameField]. That field starts from the installed system's name, loaded off the main thread, and
 * shows its content only for a non-blank name. The view models below are remembered with the typed
 * names as keys, so editing a name builds a new set. [ProGate] wraps the tabs and jobs that
 * [ProGating] marks as Pro-only and swaps in [ProLocked] until the subscription flow reports true.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.SharedFactionCompetitiveSections
import com.selvivia.forcescore.compose.components.SharedFactionDonut
import com.selvivia.forcescore.compose.components.SharedMetaBarChart
import com.selvivia.forcescore.compose.components.SharedMetaTabBar
import com.selvivia.forcescore.compose.components.SharedMetaWorldMapTab
import com.selvivia.forcescore.compose.components.SharedStatsDataCalculationExplanation
import com.selvivia.forcescore.compose.components.SharedSynergiesTab
import com.selvivia.forcescore.compose.components.SharedUnitCompetitiveCard
import com.selvivia.forcescore.compose.components.SharedUnitGraph
import com.selvivia.forcescore.compose.components.TournamentResultsScreen
import com.selvivia.forcescore.compose.components.TournamentResultsViewMode
import com.selvivia.forcescore.compose.stats.SharedUserStatsSection
import com.selvivia.forcescore.helpers.ProGating
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.meta.repository.MetaRepositoryImpl
import com.selvivia.forcescore.meta.viewmodels.FactionCompetitiveViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaArmyViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaScreenViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaSynergiesViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaTab
import com.selvivia.forcescore.meta.viewmodels.MetaTopUnitsViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaUnitDetailViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaWorldMapViewModel
import com.selvivia.forcescore.meta.viewmodels.TimelineMetric
import com.selvivia.forcescore.meta.viewmodels.TimelineMetricViewModel
import com.selvivia.forcescore.meta.viewmodels.TournamentTrendsViewModel
import com.selvivia.forcescore.meta.viewmodels.UnitGraphViewModel
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.stats.StatsViewModel
import com.selvivia.forcescore.tournaments.models.BCPCountryStatDTO
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepository
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepositoryImpl
import com.selvivia.forcesmodels.AppCopy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The jobs of "Meta and statistics", each on the project's view models and screens. */
fun metaJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Meta overview, report, synergies, graph, timeline") { MetaOverviewJob(MetaRepositoryImpl(), TournamentResultsRepositoryImpl(), app) },
    DesktopJob("Meta world map") { MetaWorldMapJob(MetaRepositoryImpl()) },
    DesktopJob("Tournament results and trends") { ProGate(app, MetaTab.TOURNAMENTS) { TournamentResultsJob(TournamentResultsRepositoryImpl()) } },
    DesktopJob("Faction and unit meta detail") { ProGate(app, MetaTab.FACTIONS) { MetaDetailJob(MetaRepositoryImpl(), TournamentResultsRepositoryImpl()) } },
    DesktopJob("My statistics") { MyStatisticsJob(createStatsViewModel(app)) },
)

/** The name of the first installed game system, as the meta service knows it; the field's start value. */
internal fun installedGameSystemName(): String =
    JvmRepositoryHelper().apply { refresh() }.getFlattenedGameSystems().firstNotNullOfOrNull { it.gameSystemName }
        ?.let { GameSystemUtils.gameSystemFromAssociatedRepo(it)?.reportedName() ?: it } ?: ""

/** The meta tabs' Pro gate ([ProGating]): without Forces Pro a gated tab shows what it offers instead of its data. */
@Composable
internal fun ProGate(app: DesktopApp, tab: MetaTab, content: @Composable () -> Unit) {
    // Read from the subscription flow, so a change of subscription redraws the gate at once.
    val subscribed by app.proSubscription.subscribedFlow.collectAsState()
    // An ungated tab shows its content even without a subscription; a gated one shows the locked
    // copy in its place.
    if (subscribed || !ProGating.requiresPro(tab)) content() else ProLocked()
}

/** What a Pro-only view shows without Forces Pro: the project's "Requires Forces Pro" copy. */
@Composable
internal fun ProLocked() = Column(Modifier.padding(16.dp)) {
    Text(AppCopy.metaTabLockedTitle, fontWeight = FontWeight.Bold)
    Text(AppCopy.metaTabLockedDescription)
}

/** The game system (and faction, unit) the meta views are for: typed in, or the installed one. */
@Composable
private fun NameField(label: String, initial: () -> String, content: @Composable (String) -> Unit) {
    // Null means not loaded yet, which is kept apart from an empty field the user cleared.
    var name by remember { mutableStateOf<String?>(null) }
    // Runs once per field and calls [initial] on the IO dispatcher, since
    // [installedGameSystemName] refreshes a [JvmRepositoryHelper]; the call is only made if the
    // name is still null when the effect starts.
    LaunchedEffect(Unit) { if (name == null) name = withContext(Dispatchers.IO) { initial() } }
    Column {
        // Shows an empty field while loading; each edit replaces the name.
        OutlinedTextField(name ?: "", { name = it }, label = { Text(label) }, singleLine = true)
        // Blank names show nothing, so clearing the field drops the content and every view model
        // remembered in it; the faction and unit fields start as "" and stay empty until typed in.
        name?.takeIf { it.isNotBlank() }?.let { content(it) }
    }
}

/** The meta screen's tabs for one game system. */
@Composable
fun MetaOverviewJob(repository: MetaRepository, tournaments: TournamentResultsRepository, app: DesktopApp) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        NameField("Game system", ::installedGameSystemName) { gameSystem ->
            val screen = remember(gameSystem) { MetaScreenViewModel(repository, gameSystem) }
            // Only this one is told to load here; its sorted stats feed the report tab's bar
            // chart.
            val topUnits = remember(gameSystem) { MetaTopUnitsViewModel(repository).also { it.load(gameSystem) } }
            val synergies = remember(gameSystem) { MetaSynergiesViewModel(repository, gameSystem) }
            val graph = remember(gameSystem) { UnitGraphViewModel(repository, gameSystem) }
            val timelineMetric = remember(gameSystem) { TimelineMetricViewModel(tournaments, gameSystem) }
            val tabs by screen.availableTabs.collectAsState()
            val tab by screen.selectedTab.collectAsState()
            val slices by screen.factionSlices.collectAsState()
            val error by screen.errorMessage.collectAsState()
            // Re-runs whenever the faction slices change, handing the synergies view model the
            // factions it may select from.
            LaunchedEffect(slices) { synergies.setAvailableFactions(slices) }
            SharedMetaTabBar(tabs, tab, screen::selectTab)
            error?.let { Text(it) }
            // The map and the tournament results fill the height left; the other tabs scroll.
            val bounded = tab == MetaTab.WORLD_MAP || tab == MetaTab.TOURNAMENTS
            // A verticalScroll parent measures its child with unbounded height, so the two tabs
            // that fill the height get a plain full-size column instead.
            Column(if (bounded) Modifier.fillMaxSize() else Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The gate is checked for the selected tab, so switching tabs can switch between
            // content and the locked copy.
            ProGate(app, tab) { when (tab) {
                // Overview and factions share this view; clicking a donut slice selects that
                // faction in the graph view model, which the graph tab then shows.
                MetaTab.OVERVIEW, MetaTab.FACTIONS -> {
                    val overview by screen.overview.collectAsState()
                    // Nothing is written until the overview has loaded.
                    overview?.let { o -> Text("${o.totalUniqueUnits} units · trending: ${o.trendingUnits.joinToString { it.name }}") }
                    SharedFactionDonut(slices, onSelect = { graph.selectFaction(it.name) })
                }
                MetaTab.REPORT -> {
                    val report by screen.latestReport.collectAsState()
                    val stats by topUnits.sortedStats.collectAsState()
                    report?.let { Text(it.body) }
                    SharedMetaBarChart(stats)
                }
                MetaTab.SYNERGIES -> {
                    // Remembered inside this branch, so leaving the tab and coming back hides the
                    // explanation again.
                    var explain by remember { mutableStateOf(false) }
                    SharedSynergiesTab(
                        factions = synergies.factions.collectAsState().value,
                        selectedFaction = synergies.selectedFaction.collectAsState().value,
                        pairings = synergies.pairings.collectAsState().value,
                        archetypes = synergies.archetypes.collectAsState().value,
                        armiesAnalyzed = synergies.armiesAnalyzed.collectAsState().value,
                        isLoading = synergies.isLoading.collectAsState().value,
                        errorMessage = synergies.errorMessage.collectAsState().value,
                        onSelectFaction = synergies::select,
                        onRetry = synergies::retry,
                        onShowCalculationExplanation = { explain = !explain },
                        thumbnails = synergies.thumbnails.collectAsState().value,
                    )
                    if (explain) SharedStatsDataCalculationExplanation()
                }
                MetaTab.GRAPH -> {
                    val selected by graph.selectedUnit.collectAsState()
                    val query by graph.searchQuery.collectAsState()
                    // On the graph tab the donut stays only until a faction is chosen from it.
                    if (graph.selectedFaction.collectAsState().value == null) SharedFactionDonut(slices, onSelect = { graph.selectFaction(it.name) })
                    // connectionsFor and searchResults are called afresh on every recomposition
                    // with the current unit and query.
                    SharedUnitGraph(
                        graph = graph.graph.collectAsState().value,
                        minCooccurrence = graph.minCooccurrence.collectAsState().value,
                        onMinCooccurrenceChange = graph::setMinCooccurrence,
                        selectedUnit = selected,
                        onSelectUnit = graph::selectUnit,
                        connections = graph.connectionsFor(selected),
                        searchQuery = query,
                        onSearchQueryChange = graph::setSearchQuery,
                        searchResults = graph.searchResults(query),
                        selectedThumbnail = graph.selectedThumbnail.collectAsState().value,
                    )
                }
                MetaTab.TIMELINE -> {
                    val timeline by screen.timeline.collectAsState()
                    val podiums by timelineMetric.podiumsTimeline.collectAsState()
                    timeline?.let { t ->
                        Text("Hot: ${t.hotUnits.joinToString { it.name }}")
                        Text("Cooling: ${t.coolingUnits.joinToString { it.name }}")
                        Text("Months: ${t.months.size} · top factions: ${t.topFactions.joinToString()}")
                    }
                    // The podium metric is selected only when it is available; the effect sits
                    // inside the tab's branch, so it runs each time the timeline tab is entered.
                    if (timelineMetric.isPodiumsAvailable) {
                        LaunchedEffect(Unit) { timelineMetric.select(TimelineMetric.PODIUMS) }
                        podiums?.let { Text("Podium months: ${it.months.size}") }
                    }
                }
                // The embedded results keep their own game system choice, starting from their
                // default rather than from the typed name.
                MetaTab.TOURNAMENTS -> TournamentResultsJob(tournaments)
                // Passing the typed name skips the world map job's own name field.
                MetaTab.WORLD_MAP -> MetaWorldMapJob(repository, gameSystem)
            } }
            }
        }
    }
}

/** The meta world map of one game system. */
@Composable
fun MetaWorldMapJob(repository: MetaRepository, gameSystem: String? = null) {
    // Without a name, the job asks for one and renders itself again with it; the return keeps the
    // map below from being built with no name.
    if (gameSystem == null) {
        Column(Modifier.fillMaxSize().padding(16.dp)) { NameField("Game system", ::installedGameSystemName) { MetaWorldMapJob(repository, it) } }
        return
    }
    // Keyed on the name, so a new name gets a new view model, which is asked to load as it is
    // created.
    val vm = remember(gameSystem) { MetaWorldMapViewModel(repository, gameSystem).also { it.loadIfNeeded() } }
    SharedMetaWorldMapTab(
        countries = vm.countries.collectAsState().value,
        isLoading = vm.isLoading.collectAsState().value,
        errorMessage = vm.errorMessage.collectAsState().value,
        onRetry = vm::retry,
    )
}

/** The tournament results of a game system and country, with the trends view model's movers and podiums. */
@Composable
fun TournamentResultsJob(repository: TournamentResultsRepository) {
    // Remembered once and started at once; the effect below asks it to refresh for each game
    // system and country.
    val trends = remember { TournamentTrendsViewModel(repository).also { it.start() } }
    var gameSystem by remember { mutableStateOf(TournamentGameSystem.WARHAMMER_40K) }
    // A country code and its display name; null to null stands for no country chosen.
    var country by remember { mutableStateOf<Pair<String?, String?>>(null to null) }
    var viewMode by remember { mutableStateOf(TournamentResultsViewMode.LIST) }
    var factions by remember { mutableStateOf(emptyList<BCPFactionStatDTO>()) }
    var countries by remember { mutableStateOf(emptyList<BCPCountryStatDTO>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by retry so the effect runs again with the same game system and country.
    var attempt by remember { mutableStateOf(0) }
    // Any key change cancels the running load and starts a new one, so only the latest choice
    // fills the lists.
    LaunchedEffect(gameSystem, country, attempt) {
        loading = true
        error = null
        // The trends refresh for the new choice before the fetch below, whatever that fetch's
        // outcome.
        trends.refresh(gameSystem, country.first)
        try {
            factions = repository.getFactions(gameSystem.apiKey, gameSystem.apiEdition, country.first)
            countries = repository.getCountries(gameSystem.apiKey, gameSystem.apiEdition)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If the countries fetch fails after the factions fetch succeeded, the new factions
            // stay while the countries keep their previous list.
            error = e.message ?: "Could not load tournament results"
        }
        // Reached on success and on failure but not after cancellation; the next run sets loading
        // again anyway.
        loading = false
    }
    TournamentResultsScreen(
        factions = factions,
        countries = countries,
        isLoading = loading,
        error = error,
        selectedCountryCode = country.first,
        selectedCountryDisplayName = country.second,
        selectedGameSystem = gameSystem,
        viewMode = viewMode,
        onViewModeChanged = { viewMode = it },
        onCountrySelected = { code, name -> country = code to name; if (code != null) viewMode = TournamentResultsViewMode.LIST },
        onRetry = { attempt++; trends.reload() },
        monthlyTrends = trends.monthlyTrends.collectAsState().value,
        podiums = trends.podiums.collectAsState().value,
        recentPodiumDays = TournamentTrendsViewModel.RECENT_PODIUM_DAYS,
    )
}

/** A faction's army report and competitive sections, and one unit's detail. */
@Composable
fun MetaDetailJob(repository: MetaRepository, tournaments: TournamentResultsRepository) {
    // One scroll column holds three nested fields: the game system, the faction inside it, and the
    // unit inside that.
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        NameField("Game system", ::installedGameSystemName) { gameSystem ->
            val factionSlices by remember(gameSystem) { MetaScreenViewModel(repository, gameSystem) }.factionSlices.collectAsState()
            // Starts empty, so nothing below is built until a faction is typed.
            NameField("Faction", { "" }) { faction ->
                val army = remember(gameSystem, faction) { MetaArmyViewModel(repository).also { it.retrieveReport(gameSystem, faction) } }
                val competitive = remember(gameSystem, faction) {
                    // A meta name with no tournament system match falls back to WARHAMMER_40K.
                    val system = TournamentGameSystem.forMetaName(gameSystem) ?: TournamentGameSystem.WARHAMMER_40K
                    FactionCompetitiveViewModel(tournaments, faction, system.apiKey, system.apiEdition).also { it.start() }
                }
                val stats by army.sortedStats.collectAsState()
                val inclusion by competitive.inclusion.collectAsState()
                val trends by competitive.trends.collectAsState()
                SharedMetaBarChart(stats)
                SharedFactionCompetitiveSections(
                    inclusion = inclusion,
                    pointsAllocation = competitive.pointsAllocation.collectAsState().value,
                    trends = trends,
                    factionRecord = competitive.factionRecord.collectAsState().value,
                    totalTournamentPlayers = competitive.totalTournamentPlayers.collectAsState().value,
                    topSelections = competitive.topSelections.collectAsState().value,
                    synergyValidation = competitive.synergyValidation.collectAsState().value,
                )
                // The unit field sits inside the faction's content, so changing the faction also
                // drops the unit's detail.
                NameField("Unit", { "" }) { unit ->
                    val detail = remember(gameSystem, faction, unit) {
                        // The unit's stat is taken from the report as it stands when the unit is
                        // typed. If the report has not loaded yet, null is passed, and later
                        // report changes do not reload it because stats is not a key.
                        MetaUnitDetailViewModel(repository).also { vm -> vm.load(gameSystem, faction, unit, stats.firstOrNull { it.name == unit }) }
                    }
                    detail.stat.collectAsState().value?.let { SharedMetaBarChart(listOf(it)) }
                    SharedUnitCompetitiveCard(unit, inclusion, trends)
                    // Shares are fractions and are truncated, so a conditional of 0.375 shows as
                    // 37%.
                    detail.pairings.collectAsState().value.forEach { Text("${it.name}: ${(it.conditional * 100).toInt()}% of ${it.armies} armies") }
                    detail.detachmentAffinity.collectAsState().value.forEach { Text("${it.name}: ${(it.share * 100).toInt()}%") }
                }
            }
            // The donut of the game system's factions comes after the faction field and appears
            // only once there are slices.
            if (factionSlices.isNotEmpty()) SharedFactionDonut(factionSlices)
        }
    }
}

/** The statistics of my rosters and games. */
@Composable
fun MyStatisticsJob(vm: StatsViewModel) {
    // Loads once per view model instance.
    LaunchedEffect(vm) { vm.loadStats() }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Line(vm.error.collectAsState().value ?: "", "Refresh" to vm::refresh)
        val stats by vm.stats.collectAsState()
        SharedUserStatsSection(vm.processingState.collectAsState().value, stats)
        stats?.run {
            Text("Played $gamesPlayed · $gameWins W / $gameLosses L / $gameDraws D", Modifier.padding(top = 8.dp))
            // A null percentage shows 0, and 66.7 shows as 66 since toInt truncates.
            winRateByGameSystem.forEach { Text("${it.label}: played ${it.count} · won ${it.percentage?.toInt() ?: 0}%") }
            // Weapons are listed per game system, one line per weapon.
            topWeaponsByGameSystem.forEach { (system, weapons) -> weapons.forEach { Text("$system weapon: ${it.label} × ${it.count}") } }
            mostUsedDetachments.forEach { Text("Detachment: ${it.label} × ${it.count}") }
            monthlyTrends.forEach { Text("${it.label}: ${it.count}") }
        }
    }
}
