/*
 * Builds the window from the list that desktopSections returns: a fixed left column of section
 * headings and clickable job titles, and a pane to its right that runs the chosen job's screen.
 * The chosen job is the only state this screen keeps, and it starts as the first job in section
 * order. Two launched effects start the app services once per app and log each job as it opens.
 * Everything sits inside a composition local that provides the unit thumbnails and a theme built
 * from the app's settings.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.theme.ForcesAppTheme
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailRepository

/** One job of the app: its title and the project's screen that runs it. */
class DesktopJob(val title: String, val screen: @Composable () -> Unit)

/** A section of the app, as the jobs are grouped. */
class DesktopSection(val title: String, val jobs: List<DesktopJob>)

/** The sections and the screens of their jobs, each driven by the classes [app] holds. */
fun desktopSections(app: DesktopApp): List<DesktopSection> = listOf(
    DesktopSection("Game-system data", gameSystemJobs(app)),
    DesktopSection("Rosters", rosterJobs(app)),
    DesktopSection("Reference", listOf(DesktopJob("Mathhammer") { MathhammerScreen() }) + referenceJobs(app) + researchJobs(app)),
    DesktopSection("Games", recordsGamesJobs(app) + gamesJobs(app) + liveGameJobs(app) + gamePlanJobs(app)),
    DesktopSection("Meta and statistics", metaJobs(app)),
    DesktopSection("App services", aiJobs(app) + appServicesJobs(app)),
)

/** The window's content: a plain list of the sections' jobs, and the chosen job's screen. */
@Composable
fun DesktopAppContent(app: DesktopApp) {
    // Keyed on app, so the list and the DesktopJob objects that chosen holds stay the same across
    // recompositions; they are rebuilt only for a new app.
    val sections = remember(app) { desktopSections(app) }
    // Starts as the first job of the first non-empty section, or null when every section is empty,
    // in which case the right pane stays blank.
    var chosen by remember { mutableStateOf(sections.flatMap { it.jobs }.firstOrNull()) }
    // Runs once per app: the services start with the analytics service, then the games repository
    // is swept. Reading app.analytics opens the app database first through its lazy initializer.
    LaunchedEffect(app) { startAppServices(app.analytics); app.gamesRepository.sweepUnreportedOnLaunch() }
    // Keyed on the job object. DesktopJob has no equals, so clicking the job that is already open
    // sets the same reference, the key does not change and nothing is logged. The first job is
    // logged at start.
    LaunchedEffect(chosen) { chosen?.let { logJobOpened(app.analytics, it.title) } }
    // Every job screen below can read the thumbnail repository. Reading app.unitThumbnails opens
    // the thumbnail database first.
    CompositionLocalProvider(LocalUnitThumbnailRepository provides app.unitThumbnails) {
    ForcesAppTheme(app.settings) {
        Surface(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxSize()) {
                // The section list has a fixed width of 260 dp and scrolls on its own, apart from
                // the job pane.
                LazyColumn(Modifier.width(260.dp).fillMaxHeight()) {
                    // Each section adds one bold heading item followed by one clickable item per
                    // job, in the order desktopSections gives.
                    sections.forEach { section ->
                        item { Text(section.title, Modifier.padding(12.dp), fontWeight = FontWeight.Bold) }
                        items(section.jobs) { job ->
                            Text(job.title, Modifier.clickable { chosen = job }.padding(start = 24.dp, top = 6.dp, bottom = 6.dp))
                        }
                    }
                }
                VerticalDivider(Modifier.fillMaxHeight().width(1.dp))
                // Invokes the chosen job's composable lambda here; when chosen is null the pane is
                // empty.
                Box(Modifier.fillMaxSize()) { chosen?.screen?.invoke() }
            }
        }
    }
    }
}
