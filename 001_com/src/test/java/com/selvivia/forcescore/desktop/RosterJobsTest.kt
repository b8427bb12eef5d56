package com.selvivia.forcescore.desktop

import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.viewmodels.InstalledRosterViewModel
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** B7 through the roster jobs' own glue: an edited roster of the made-up game system saved as .ros, read back and recorded. */
class RosterJobsTest {
    private val data = File(System.getProperty("basedir") ?: ".", "stubs/data")
    private lateinit var home: File

    @BeforeTest
    fun installMadeUpGameSystem() {
        home = Files.createTempDirectory("forces-home").toFile()
        System.setProperty("user.home", home.absolutePath)
        val version = File(home, ".forces/repositories/made-up-skirmish/1").apply { mkdirs() }
        File(data, "gamesystem").listFiles()!!.forEach { it.copyTo(File(version, it.name)) }
    }

    @AfterTest
    fun removeHome() {
        home.deleteRecursively()
    }

    @Test
    fun aSavedRosterReadsBackAndIsRecordedInRecentRosters(): Unit = runBlocking {
        val app = DesktopApp()
        val picker = InstalledRosterViewModel(repositoryManager = { null })
        picker.selectRepository(picker.uiState.value.availableRepositories.single())
        val makeup = picker.selectedInstalledGameSystem()!!.forceMakeupViewModel("Saved Band")
        withTimeout(10_000) { makeup.uiState.first { !it.isLoading } }
        makeup.addForce(makeup.getForceEntriesForCatalogue("Made-Up Faction").single { it.name == "Warband" }.id, "Made-Up Faction")
        withTimeout(10_000) { makeup.uiState.first { it.forces.isNotEmpty() } }
        val edit = rosterEditViewModel(makeup.getCurrentRoster()!!)
        val force = edit.state.value.forces.single()
        edit.addUnit(force.id, edit.getAvailableUnits(force).single { it.selectionEntry.name == "Captain" })

        val saved = CompletableDeferred<com.selvivia.bsparse.vo.rosters.RosterVO?>()
        edit.saveRoster { saved.complete(it) }
        val file = saveRosterFile(app, withTimeout(10_000) { saved.await() }!!, File(home, "rosters"))

        assertEquals("ros", file.extension)
        val read = openRosterFile(file)
        assertEquals("Saved Band", read.roster.name)
        assertEquals(edit.state.value.selectionsPerForce[force.id]!!.map { it.name }, read.roster.forces!!.single().selections.orEmpty().map { it.name })
        assertEquals(edit.state.value.totalCost, read.primaryCost)
        val recorded = RosterMetaRepository(app.appDatabase.rosterMetaDAO()).findByPath(file.absolutePath)!!
        assertEquals("Saved Band", recorded.name)
        assertEquals(read.primaryCost.toString(), recorded.cost)
    }
}
