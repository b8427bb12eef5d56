/*
 * Builds the desktop program headless and checks it from two sides: the titled sections and jobs
 * that desktopSections returns, and the analytics events that opening jobs in the window leaves in
 * the program's pending-event table. Each test points user.home at a new temporary directory
 * before DesktopApp is constructed. The second test also swaps the stub hosts property and
 * restores it in a finally block.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvivia.forcescore.analytics.AnalyticsService
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.repository.StubHosts
import com.selvivia.forcesmodels.AppCopy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule

class DesktopAppTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun startCreatesTheProgramsClassesHeadless() {
        System.setProperty("user.home", Files.createTempDirectory("forces-start").toString())
        val app = DesktopApp()
        // Reading each property runs its getter, so an exception while building any of them fails
        // the test; the list itself is dropped.
        listOf(app.settings, app.appDatabase, app.gamesRepository, app.thumbnailDatabase, app.unitThumbnails)
        val sections = desktopSections(app)
        assertEquals(
            listOf("Game-system data", "Rosters", "Reference", "Games", "Meta and statistics", "App services"),
            sections.map { it.title },
        )
        assertTrue(sections.first { it.title == "Reference" }.jobs.any { it.title == "Mathhammer" })
    }

    @Test
    fun eachJobOpenedInTheWindowIsQueuedWhileTheServerIsDown(): Unit = runBlocking {
        System.setProperty("user.home", Files.createTempDirectory("forces-analytics").toString())
        val hosts = System.getProperty(StubHosts.PROPERTY)
        // The hosts point at a free local port, and no stub server is started on it here, so sends
        // fail and the events stay queued.
        System.setProperty(StubHosts.PROPERTY, "http://localhost:${StubServerProcess.freePort()}")
        try {
            val app = DesktopApp()
            val dao = app.appDatabase.pendingAnalyticsEventDAO()
            // Empties the queue first, so events left by earlier tests in the same run don't count
            // toward the two awaited below.
            dao.deleteByIds(dao.oldest(AnalyticsService.maxQueueSize).map { it.id })
            compose.setContent { DesktopAppContent(app) }
            compose.onNodeWithText("Repository index").performClick()
            compose.waitUntil(60_000) { runBlocking { dao.oldest(10).size >= 2 } }
            val queued = dao.oldest(10)
            // Compared as sets, so the order of the queued rows doesn't matter; besides the
            // clicked job, the set holds the install job.
            assertEquals(setOf("{\"job\":\"Install a game system\"}", "{\"job\":\"Repository index\"}"), queued.map { it.paramsJson }.toSet())
            assertEquals(setOf(Triple("job_opened", "desktop", AppCopy.appVersion)), queued.map { Triple(it.name, it.platform, it.appVersion) }.toSet())
        } finally {
            if (hosts == null) System.clearProperty(StubHosts.PROPERTY) else System.setProperty(StubHosts.PROPERTY, hosts)
        }
    }
}
