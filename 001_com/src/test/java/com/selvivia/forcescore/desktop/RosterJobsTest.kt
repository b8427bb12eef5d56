/*
 * Runs the desktop glue around rosters on a made-up game system. A roster is built in the force
 * makeup and edit view models and saved to a .ros file, a synced roster repository works against a
 * StubServerProcess account, and data issue and army reports are sent. The MadeUpHome rule
 * supplies the home directory the tests write into. Results that reach the server are checked by
 * reading them back, either through the repository or service that wrote them or by polling the
 * stub reporting endpoint.
 */
package com.selvivia.forcescore.desktop

import org.junit.Rule
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.helpers.MadeUpGameSystem
import com.selvivia.forcescore.helpers.MadeUpHome
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.reporting.DataIssueCategory
import com.selvivia.forcescore.reporting.DataIssueReportingService
import com.selvivia.forcescore.reporting.DesktopReportingIdentity
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.rosters.SyncedRosterQuotaException
import com.selvivia.forcescore.settings.SettingsStore
import com.selvivia.forcescore.viewmodels.InstalledRosterViewModel
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The roster jobs through their own glue on the made-up game system: saving, synced rosters, data issue reports and the army report. */
class RosterJobsTest {
    @get:Rule
    val madeUpHome = MadeUpHome()
    /**
     * A getter, so the rule's directory is read when a test uses it, after the rule has set it up.
     */
    private val home get() = madeUpHome.dir

    @Test
    fun aSavedRosterReadsBackAndIsRecordedInRecentRosters(): Unit = runBlocking {
        val app = DesktopApp()
        // With a repositoryManager returning null, the test expects exactly one available
        // repository, which single() checks.
        val picker = InstalledRosterViewModel(repositoryManager = { null })
        picker.selectRepository(picker.uiState.value.availableRepositories.single())
        val makeup = picker.selectedInstalledGameSystem()!!.forceMakeupViewModel("Saved Band")
        // addForce needs the catalogue loaded, so the wait is for the first state whose isLoading
        // is false.
        withTimeout(10_000) { makeup.uiState.first { !it.isLoading } }
        // addForce takes both the id of the Warband entry and the catalogue name.
        makeup.addForce(makeup.getForceEntriesForCatalogue("Made-Up Faction").single { it.name == "Warband" }.id, "Made-Up Faction")
        withTimeout(10_000) { makeup.uiState.first { it.forces.isNotEmpty() } }
        val edit = rosterEditViewModel(makeup.getCurrentRoster()!!)
        val force = edit.state.value.forces.single()
        edit.addUnit(force.id, edit.getAvailableUnits(force).single { it.selectionEntry.name == "Captain" })

        // saveRoster answers through a callback; the deferred turns that into a value the test can
        // await under a timeout.
        val saved = CompletableDeferred<com.selvivia.bsparse.vo.rosters.RosterVO?>()
        edit.saveRoster { saved.complete(it) }
        // saveRosterFile writes into the home's rosters folder and returns the file it wrote.
        val file = saveRosterFile(app, withTimeout(10_000) { saved.await() }!!, File(home, "rosters"))

        assertEquals("ros", file.extension)
        val read = openRosterFile(file)
        assertEquals("Saved Band", read.roster.name)
        // Selections must read back by name in the same order.
        assertEquals(edit.state.value.selectionsPerForce[force.id]!!.map { it.name }, read.roster.forces!!.single().selections.orEmpty().map { it.name })
        assertEquals(edit.state.value.totalCost, read.primaryCost)
        val recorded = RosterMetaRepository(app.appDatabase.rosterMetaDAO()).findByPath(file.absolutePath)!!
        assertEquals("Saved Band", recorded.name)
        // The recent-rosters row is found by absolute path, and its cost is stored as text equal
        // to primaryCost's toString.
        assertEquals(read.primaryCost.toString(), recorded.cost)
    }

    @Test
    fun syncedRostersAreListedDownloadedPublishedPushedAndDeleted(): Unit = runBlocking {
        StubServerProcess().use {
            val repository = syncedRosterRepository(DesktopApp()) { "roster-jobs-account" }
            // The account starts with one seeded roster.
            val seeded = repository.list().single()
            assertEquals("Made-Up Warband", seeded.summary.name)
            val file = repository.download(seeded.summary)
            assertEquals("Made-Up Warband", openRosterFile(file).roster.name)
            // publish returns a share token; the next list shows it on the summary along with the
            // downloaded local file.
            val shareToken = repository.publish(seeded.summary.id)
            val listed = repository.list().single()
            assertEquals(file, listed.localFile)
            assertEquals(shareToken, listed.summary.shareToken)

            file.writeText(file.readText().replace("Made-Up Warband", "Renamed Warband"))
            // After the rename inside the file, saveToAccount pushes it and returns Pushed plus
            // the file name; the server's content then matches the file text.
            assertEquals("Pushed ${file.name}", saveToAccount(repository, file))
            assertEquals(file.readText(), repository.fetchRosterContent(seeded.summary.id))
            assertEquals(1, repository.fetchBenefits()!!.rosterStorageUsed)

            repository.deleteRoster(seeded.summary.id)
            assertTrue(repository.list().isEmpty())
            // Deleting removes the roster from the account list and also deletes the local file.
            assertFalse(file.exists())
        }
    }

    @Test
    fun aFullAccountRefusesANewSyncedRoster(): Unit = runBlocking {
        // Before the server starts, the account file in its data directory is replaced with a Free
        // plan limited to one roster.
        StubServerProcess { File(it, "backend/account.json").writeText("""{"planName": "Free", "rosterStorageLimit": 1}""") }.use {
            val repository = syncedRosterRepository(DesktopApp()) { "full-account" }
            assertFalse(repository.hasStorageCapacity())
            // elevate of a new roster must throw the quota exception once no capacity is left.
            assertFailsWith<SyncedRosterQuotaException> { repository.elevate("Second", "Made-Up Skirmish", "{}") }
        }
    }

    @Test
    fun aDataIssueOfARostersSelectionIsReportedAndListed(): Unit = runBlocking {
        val store = SettingsStore()
        StubServerProcess().use {
            // The device id is stored before reporting, and listOwn below reads reports through
            // the same identity.
            store.setString(DesktopReportingIdentity.DEVICE_ID, "roster-jobs-device")
            val edit = rosterEditViewModel(MadeUpGameSystem().roster)
            // Waits for a state in which some force already has selections.
            val state = withTimeout(10_000) { edit.state.first { it.selectionsPerForce.values.any { s -> s.isNotEmpty() } } }
            val force = state.forces.first { !state.selectionsPerForce[it.id].isNullOrEmpty() }
            val selection = state.selectionsPerForce[force.id]!!.first()
            // Builds the launch for the first selection of the first force that has any; the test
            // expects a launch to exist.
            val launch = edit.dataIssueLaunchForSelection(force.id, selection.id, null)!!

            // getOrThrow turns a failed submission into a test failure.
            val submitted = reportDataIssue(launch, DataIssueCategory.WRONG_POINTS, "Costs too little").getOrThrow()
            val own = DataIssueReportingService().listOwn(DesktopReportingIdentity()).single()
            assertEquals(submitted.id, own.id)
            assertEquals(DataIssueCategory.WRONG_POINTS.raw, own.category)
            // The listed report carries the category's raw value and the selection's entryId.
            assertEquals(selection.entryId, own.entryId)
        }
        store.setString(DesktopReportingIdentity.DEVICE_ID, "")
    }

    @Test
    fun anOpenedRosterIsReportedAsAnArmy(): Unit = runBlocking {
        StubServerProcess().use {
            val force = openRosterFile(File(System.getProperty("basedir") ?: ".", "stubs/data/rosters/Made-Up Warband.ros"))
            // reportArmy must return true; the report is then polled from the army endpoint every
            // 200 ms for up to 10 seconds.
            assertTrue(reportArmy(force))
            val client = createHttpClient()
            val reports = withTimeout(10_000) {
                var body = "[]"
                while (body == "[]") { delay(200); body = client.get("https://www.reporting-service.example/api/reporting/army").bodyAsText() }
                body
            }
            assertTrue(force.roster.name in reports)
        }
    }
}

