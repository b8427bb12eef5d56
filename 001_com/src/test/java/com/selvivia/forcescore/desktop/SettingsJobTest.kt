/*
 * Checks that the consent switch in the Settings job takes effect at once. With consent off, a
 * saved played game gets a reportId, but nothing is sent and its status stays NONE; with consent
 * back on, saving the same game again sends it. The stored value is read through a new
 * SettingsRepository, and reports are read from the stub server over HTTP.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.reporting.GameReportingService
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.settings.ReportingConsent
import com.selvivia.forcescore.settings.SettingsRepository
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule

/** The settings job as appServicesJobs() offers it: a setting changed in the job is stored for the next start, and read at once (the reporting consent). */
class SettingsJobTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aFinishedGameIsNotReportedWhileReportConsentIsOffInTheSettingsJob(): Unit = runBlocking {
        System.setProperty("user.home", Files.createTempDirectory("settings-job").toString())
        StubServerProcess().use {
            val app = DesktopApp()
            // Unlike the records test, no consentGranted lambda is passed, so the switch clicked
            // below is expected to decide.
            app.gamesRepository.reportingService = GameReportingService(settleMillis = 0, flagEnabled = { true })
            compose.setContent { appServicesJobs(app).single { it.title == "Settings" }.screen() }
            // The switch may lie below the visible area, so the scrollable container is scrolled
            // to it first.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Share anonymous data", substring = true))
            val consent = compose.onNodeWithText("Share anonymous data", substring = true)
            try {
                // The first click turns consent off, so it was on when the test began; the finally
                // block turns it back on.
                consent.performClick()
                compose.waitUntil(10_000) { !ReportingConsent.isGranted() }
                // A new SettingsRepository reads the stored value, showing the change was saved.
                assertFalse(SettingsRepository().shareAnonymousData.value)

                val id = app.gamesRepository.save(GameVO(gameSystem = "warcry", status = "PLAYED", outcome = "WIN", myScore = 12, opponentScore = 8))
                val reportId = app.gamesRepository.findById(id)!!.reportId!!
                val client = createHttpClient()
                suspend fun reports() = client.get("https://reporting-api.example/api/reporting/game").bodyAsText()
                // A fixed 2 second wait gives any send time to happen before checking that none
                // did.
                delay(2_000)
                assertFalse(reportId in reports())
                assertEquals("NONE", app.gamesRepository.findById(id)!!.reportStatus)

                // Consent back on: the game, saved again, is sent.
                consent.performClick()
                compose.waitUntil(10_000) { ReportingConsent.isGranted() }
                app.gamesRepository.save(app.gamesRepository.findById(id)!!)
                // Saving again with consent on sends the report; the list is polled every 200 ms
                // for up to 30 seconds.
                withTimeout(30_000) { while (reportId !in reports()) delay(200) }
            } finally {
                SettingsRepository().setShareAnonymousData(true)
            }
        }
    }
}
