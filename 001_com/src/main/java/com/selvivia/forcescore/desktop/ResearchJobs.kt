package com.selvivia.forcescore.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.research.SharedResearchFactionRow
import com.selvivia.forcescore.compose.unitdetail.SharedUnitDetailRouter
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.viewmodels.ResearchViewModel
import com.selvivia.forcescore.viewmodels.SearchResultType

/*
 * The research job. The project has no research screen but the faction row, so the
 * job shows the view model's state as plain rows: its game systems, the search, the factions as
 * SharedResearchFactionRow, the results, and a chosen unit in the unit detail screen.
 */

/** Research units, factions and missions across the installed game systems. */
fun researchJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Research units, factions and missions") { ResearchJob(app, remember { researchViewModel(app) }) },
)

/** The research view model over the game systems installed on this machine and the app's settings. */
fun researchViewModel(app: DesktopApp): ResearchViewModel = ResearchViewModel(JvmRepositoryHelper(), app.settings)


@Composable
private fun ResearchJob(app: DesktopApp, vm: ResearchViewModel) {
    val state by vm.state.collectAsState()
    val isPro by app.proSubscription.subscribedFlow.collectAsState()
    state.selectedUnit?.let { unit ->
        Column {
            Line(unit.name, "Back" to vm::clearSelectedUnit)
            SharedUnitDetailRouter(unit)
        }
        return
    }
    LazyColumn {
        item { Text(state.error ?: if (state.isLoading || state.isLoadingRepositories) "Loading…" else "") }
        items(state.flattenedGameSystems) { system ->
            if (system.requiresForcesPro && !isPro) Line("${system.displayName} (Pro)")
            else Line(system.displayName, "Open" to { vm.selectRepository(system.repository, system.gameSystemFilename) })
        }
        item { OutlinedTextField(state.searchQuery, vm::searchUnits, Modifier.padding(4.dp), label = { Text("Search") }) }
        items(state.availableCatalogueOptions) { option ->
            SharedResearchFactionRow(option, option.name in state.selectedCatalogues, null, CircleShape, { vm.toggleCatalogueFilter(option.name) })
        }
        items(state.searchResults) { result ->
            Line("${result.name} — ${result.catalogueName} ${result.points ?: ""} ${result.role ?: ""}", *if (result.resultType == SearchResultType.UNIT) arrayOf("Open" to { vm.selectUnit(result) }) else emptyArray())
            (result.description ?: result.effectText)?.let { Text(it, Modifier.padding(start = 16.dp, bottom = 8.dp)) }
        }
    }
}
