package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForceSummaryGenerator
import com.selvivia.forcesmodels.RosterParser
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The roster jobs through their view models, made as the program's start makes them, on the made-up game system. */
class RosterViewModelsTest {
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

    private fun madeUpForceMakeup(): ComposeForceMakeupViewModel {
        val picker = InstalledRosterViewModel(repositoryManager = { null })
        val repository = picker.uiState.value.availableRepositories.single()
        picker.updateRosterName("Test Band")
        picker.selectRepository(repository)
        return picker.selectedInstalledGameSystem()!!.forceMakeupViewModel("Test Band")
    }

    @Test
    fun startARosterWithAForceAndACostLimit(): Unit = runBlocking {
        val makeup = madeUpForceMakeup()
        withTimeout(10_000) { makeup.uiState.first { !it.isLoading } }
        assertEquals(listOf("Made-Up Faction"), makeup.uiState.value.availableCatalogueNames)

        val warband = makeup.getForceEntriesForCatalogue("Made-Up Faction").single { it.name == "Warband" }
        makeup.addForce(warband.id, "Made-Up Faction")
        withTimeout(10_000) { makeup.uiState.first { it.forces.isNotEmpty() } }
        makeup.updateCostLimit("mus-pts", 750)

        val state = makeup.uiState.value
        assertTrue(state.canProceed)
        assertEquals("mus-fe-warband", state.forces.single().forceEntryId)
        assertEquals(750, state.costLimits.single().max)
        assertEquals("750", makeup.getCurrentRoster()!!.costLimits!!.single().value)
    }

    @Test
    fun costLimitValueIsTheSumOfTheForcesCosts(): Unit = runBlocking {
        val makeup = madeUpForceMakeup()
        withTimeout(10_000) { makeup.uiState.first { !it.isLoading } }
        val warband = makeup.getForceEntriesForCatalogue("Made-Up Faction").single { it.name == "Warband" }
        makeup.addForce(warband.id, "Made-Up Faction")
        withTimeout(10_000) { makeup.uiState.first { it.forces.size == 1 } }
        makeup.getCurrentRoster()!!.forces!!.single().selections = arrayListOf(
            SelectionVO(name = "Captain", costs = arrayListOf(CostVO(name = "pts", typeId = "mus-pts", value = "60")))
        )
        makeup.addForce(warband.id, "Made-Up Faction")
        withTimeout(10_000) { makeup.uiState.first { it.forces.size == 2 } }

        val limit = makeup.uiState.value.costLimits.single()
        fun cost(s: SelectionVO): Int = s.costs.orEmpty().sumOf { it.value.toDouble().toInt() } + s.selections.orEmpty().sumOf { cost(it) }
        fun cost(f: ForceVO): Int = f.selections.orEmpty().sumOf { cost(it) } + f.forces.orEmpty().sumOf { cost(it) }
        val expected = makeup.getCurrentRoster()!!.forces!!.sumOf { cost(it) }
        assertTrue(expected >= 60)
        assertEquals(expected, limit.value)
        assertEquals(expected.toFloat() / limit.max, limit.maxPercentage)
    }

    @Test
    fun fileInfoShowsTheRosterAndItsComputedSummary(): Unit = runBlocking {
        val file = File(data, "rosters/Made-Up Warband.ros")
        val force = RosterParser.parseForceOrGeneric(file.readText())
        val info = FileInfoViewModel(force, emptyList(), file.name, "${file.length()} bytes", file.parent)

        val summary = withTimeout(10_000) { info.forceSummary.first { it.isNotEmpty() } }
        assertEquals(ForceSummaryGenerator().generateSummary(force), summary)
        assertEquals("Made-Up Skirmish", info.gameSystemName.value)
        assertEquals(setOf("Made-Up Faction"), info.factions.value.toSet())
    }
}
