/*
 * Drives the roster view models end to end against a made-up game system in the home directory
 * that the MadeUpHome rule provides. A picker chooses the one installed repository and yields a
 * force makeup view model. That view model's roster is handed to the edit view model, where units
 * are added, costed, moved between forces and edited option by option. madeUpForceMakeup stops at
 * the makeup, and madeUpRosterEdit also adds one force and opens the editor. State flows are
 * awaited with first under a timeout, so each step reads published state rather than reading
 * early. The largest test also runs a stub server for the repository index, suggestions and
 * popular loadouts.
 */
package com.selvivia.forcescore.viewmodels

import org.junit.Rule
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.ForceSummaryGenerator
import com.selvivia.forcescore.helpers.MadeUpGameSystem
import com.selvivia.forcescore.helpers.MadeUpHome
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.repository.DownloadStatus
import com.selvivia.forcescore.repository.JvmPlatformFileOperations
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnitFactory
import com.selvivia.forcesmodels.RosterParser
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eUnit
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The roster jobs through their view models, made as the program's start makes them, on the made-up game system. */
class RosterViewModelsTest {
    /**
     * Resolved against the basedir system property when it is set, otherwise against the working
     * directory.
     */
    private val data = File(System.getProperty("basedir") ?: ".", "stubs/data")
    /**
     * JUnit applies the rule around each test, and home reads its dir on every access, so home
     * follows the rule's current directory.
     */
    @get:Rule
    val madeUpHome = MadeUpHome()
    private val home get() = madeUpHome.dir

    /**
     * Goes straight from the picker to the force makeup without calling createRoster, which
     * refuses this repository (see aRepositoryOfNoKnownGameSystemIsRefusedForComposing). single()
     * fails unless exactly one repository is available, and !! fails if no installed game system
     * is selected.
     */
    private fun madeUpForceMakeup(): ComposeForceMakeupViewModel {
        val picker = InstalledRosterViewModel(repositoryManager = { null })
        val repository = picker.uiState.value.availableRepositories.single()
        picker.updateRosterName("Test Band")
        picker.selectRepository(repository)
        return picker.selectedInstalledGameSystem()!!.forceMakeupViewModel("Test Band")
    }

    /**
     * Starting a roster, editing it and the unit suggestions as the start runs them: the replacement server's made-up game system, served as
     * the catalog's 10th-edition repository, installed from the repository index, then the picker as
     * the roster job makes it, createRoster, a force and a cost limit, its units added and read by the
     * 10th-edition unit model, the served suggestions for them (a unit taken twice among them) asked
     * for by the editor and the suggested unit added as tapping it does, and the Captain's popular
     * loadouts in its unit editor.
     */
    @Test
    fun startARosterWithAForceAndACostLimit(): Unit = runBlocking {
        // Clears the installed repositories, so the 10th-edition one must come from the download
        // below.
        File(home, ".forces/repositories").deleteRecursively()
        // use closes the stub server when the block ends, including when an assertion inside it
        // throws.
        StubServerProcess().use {
            RemoteFeatureFlags.refresh()
            val manager = RepositoryManagerViewModel(JvmPlatformFileOperations(), null)
            manager.fetchAvailableRepositories()
            // Waits up to 60 seconds for the fetched index to list wh40k-10e, then picks that
            // entry out of the same list by name.
            val index = withTimeout(60_000) { manager.filteredRepositories.first { list -> list.any { it.name == "wh40k-10e" } } }
            manager.downloadRepository(index.single { it.name == "wh40k-10e" })
            // Stops at ERROR as well as COMPLETE, so a failed download fails the assertion at once
            // instead of waiting out the timeout.
            assertEquals(DownloadStatus.COMPLETE, withTimeout(60_000) { manager.downloadStatus.first { it == DownloadStatus.COMPLETE || it == DownloadStatus.ERROR } })

            // Built without the repositoryManager override that the smaller tests pass.
            val picker = InstalledRosterViewModel()
            picker.updateRosterName("Test Army")
            picker.selectRepository(picker.uiState.value.availableRepositories.single())
            // createRoster completes asynchronously, so the makeup is only built once the picker
            // asks to navigate to it.
            picker.createRoster()
            withTimeout(10_000) { picker.uiState.first { it.shouldNavigateToForceMakeup } }
            val makeup = picker.selectedInstalledGameSystem()!!.forceMakeupViewModel(picker.uiState.value.rosterName)
            // The catalogue names are checked only once loading has finished.
            withTimeout(10_000) { makeup.uiState.first { !it.isLoading } }
            assertEquals(listOf("Made-Up Faction"), makeup.uiState.value.availableCatalogueNames)

            val army = makeup.getForceEntriesForCatalogue("Made-Up Faction").single { it.name == "Army Roster" }
            makeup.addForce(army.id, "Made-Up Faction")
            withTimeout(10_000) { makeup.uiState.first { it.forces.isNotEmpty() && it.costLimits.isNotEmpty() } }
            // Sets the mw-pts limit to 1000. After that canProceed must be true, and the roster
            // must hold the limit as the string "1000".
            makeup.updateCostLimit("mw-pts", 1000)
            val state = makeup.uiState.value
            assertTrue(state.canProceed)
            assertEquals("mw-fe-army", state.forces.single().forceEntryId)
            assertEquals("1000", makeup.getCurrentRoster()!!.costLimits!!.single().value)

            val roster = makeup.getCurrentRoster()!!
            val edit = InstalledRosterEditViewModel(roster.name, roster.gameSystemName, roster.gameSystemId, roster.forces.orEmpty(), roster)
            // Captain goes in twice, so the suggestion query sees a repeated unit.
            listOf("Captain", "Captain", "Guards", "Strider").forEach { edit.addUnitNamed(it) }
            val selections = edit.state.value.selectionsPerForce[edit.state.value.forces.single().id]!!
            // mapNotNull drops any selection that is not read as a W40k10eUnit. associateBy keeps
            // the last unit per name, so the later of the two Captains is the one checked.
            val units = selections.mapNotNull { GenericUnitFactory.create(GameSystem.warhammer40k10thEdition, it) as? W40k10eUnit }.associateBy { it.name }
            assertEquals("75", units.getValue("Captain").primaryCost)
            assertEquals(listOf("Arc Pistol", "Warden Blade"), units.getValue("Captain").allWeapons.map { it.name }.sorted())
            assertEquals("4+", units.getValue("Captain").invulnerableSaveSummary())
            assertEquals("2", units.getValue("Guards").woundsSummary())
            assertEquals("90", units.getValue("Guards").primaryCost)
            assertEquals("9", units.getValue("Strider").toughnessSummary())

            // Sent as "Captain*2,Guards,Strider": the served armies with two Captains, Guards and a Strider.
            val force = edit.state.value.forces.single()
            // Suggestions arrive asynchronously, and single() below fails if more than one is
            // served.
            edit.fetchSynergySuggestionsForForce(force)
            val suggestion = withTimeout(10_000) { edit.state.first { it.synergySuggestions.isNotEmpty() } }.synergySuggestions.single()
            assertEquals("Outriders", suggestion.unit)
            assertEquals(2, suggestion.queriedArmiesCount)
            // Adds the suggested unit through the same available-unit entry a tap uses, matched by
            // name.
            edit.addUnit(force.id, edit.getAvailableUnits(force).first { it.selectionEntry.name == suggestion.unit })
            // A newly added unit is expected at the end of the force's selection list.
            assertEquals("Outriders", edit.state.value.selectionsPerForce[force.id]!!.last().name)

            // selections was captured before Outriders was added. Its Captain is opened with the
            // force's resources, which are loaded on demand if not yet present.
            val unit = EditSelectionViewModel(selections.first { it.name == "Captain" }, edit.getOrLoadResourcesForForce(force)!!, edit.roster)
            // Waits for either Loaded or Error, and the cast below turns Error into a failure.
            val popular = withTimeout(10_000) { unit.popularOptionsState.first { it is PopularOptionsUiState.Loaded || it == PopularOptionsUiState.Error } }
            popular as PopularOptionsUiState.Loaded
            assertEquals(9, popular.armiesWithUnit)
            // Each share is armies with the loadout over armiesWithUnit, so 4 of 9 and 3 of 9,
            // compared as floats.
            assertEquals(listOf("Storm Caster" to 4f / 9, "Banner of Resolve" to 3f / 9), popular.topLoadouts.map { it.name to it.percentOfArmiesWithUnit })
        }
        // Resets the flags refreshed at the start, after the stub server has been closed.
        RemoteFeatureFlags.resetForTesting()
    }

    /**
     * The repository in the made-up home matches no known game system, so createRoster must raise
     * showError and not ask for navigation.
     */
    @Test
    fun aRepositoryOfNoKnownGameSystemIsRefusedForComposing(): Unit = runBlocking {
        val picker = InstalledRosterViewModel(repositoryManager = { null })
        picker.updateRosterName("Test Band")
        picker.selectRepository(picker.uiState.value.availableRepositories.single())
        picker.createRoster()
        val state = withTimeout(10_000) { picker.uiState.first { it.showError } }
        assertFalse(state.shouldNavigateToForceMakeup)
    }

    @Test
    fun costLimitValueIsTheSumOfTheForcesCosts(): Unit = runBlocking {
        val makeup = madeUpForceMakeup()
        withTimeout(10_000) { makeup.uiState.first { !it.isLoading } }
        val warband = makeup.getForceEntriesForCatalogue("Made-Up Faction").single { it.name == "Warband" }
        makeup.addForce(warband.id, "Made-Up Faction")
        withTimeout(10_000) { makeup.uiState.first { it.forces.size == 1 } }
        // Replaces the first force's selections directly on the roster object with one 60-point
        // Captain, so the second addForce recomputes from a known cost.
        makeup.getCurrentRoster()!!.forces!!.single().selections = arrayListOf(
            SelectionVO(name = "Captain", costs = arrayListOf(CostVO(name = "pts", typeId = "mus-pts", value = "60")))
        )
        makeup.addForce(warband.id, "Made-Up Faction")
        withTimeout(10_000) { makeup.uiState.first { it.forces.size == 2 } }

        fun cost(s: SelectionVO): Int = s.costs.orEmpty().sumOf { it.value.toDouble().toInt() } + s.selections.orEmpty().sumOf { cost(it) }
        fun cost(f: ForceVO): Int = f.selections.orEmpty().sumOf { cost(it) } + f.forces.orEmpty().sumOf { cost(it) }
        val expected = makeup.getCurrentRoster()!!.forces!!.sumOf { cost(it) }
        // At least the injected Captain's 60 must be counted.
        assertTrue(expected >= 60)
        // The limits are recomputed after the forces are published: the value must reach the sum.
        val limit = withTimeout(10_000) { makeup.uiState.first { it.costLimits.single().value == expected } }.costLimits.single()
        // maxPercentage must be value over max as a float. For example, 60 against a max of 1000
        // gives 0.06.
        assertEquals(expected.toFloat() / limit.max, limit.maxPercentage)
    }

    /** A roster of the installed made-up game system with one [forceName] force, as the force makeup hands it to the edit view model. */
    private suspend fun madeUpRosterEdit(forceName: String = "Warband"): ComposeRosterEditViewModel {
        val makeup = madeUpForceMakeup()
        withTimeout(10_000) { makeup.uiState.first { !it.isLoading } }
        // single() fails unless the catalogue has exactly one force entry with that name.
        makeup.addForce(makeup.getForceEntriesForCatalogue("Made-Up Faction").single { it.name == forceName }.id, "Made-Up Faction")
        withTimeout(10_000) { makeup.uiState.first { it.forces.isNotEmpty() } }
        val roster = makeup.getCurrentRoster()!!
        return InstalledRosterEditViewModel(roster.name, roster.gameSystemName, roster.gameSystemId, roster.forces.orEmpty(), roster)
    }

    /**
     * Adds to the roster's only force. single() fails if there is more than one force, or if not
     * exactly one available entry has that name.
     */
    private fun ComposeRosterEditViewModel.addUnitNamed(name: String) {
        val force = state.value.forces.single()
        addUnit(force.id, getAvailableUnits(force).single { it.selectionEntry.name == name })
    }

    @Test
    fun addingAUnitBuildsItsSelectionWithDefaultsAndCost(): Unit = runBlocking {
        val edit = madeUpRosterEdit()
        val force = edit.state.value.forces.single()
        // Guards stay hidden until the force has a leader.
        assertEquals(listOf("Captain"), edit.getAvailableUnits(force).map { it.selectionEntry.name })
        // Taken before adding, so the sum check does not depend on what the force already costs.
        val before = edit.state.value.totalCost
        edit.addUnitNamed("Captain")
        edit.addUnitNamed("Guards")

        val added = edit.state.value.selectionsPerForce[force.id]!!.takeLast(2)
        assertEquals(listOf("Captain", "Guards"), added.map { it.name })
        assertEquals("60", added[0].costs!!.single { it.typeId == "mus-pts" }.value)
        // The Guards unit is built with its default models: the numbers of its Guard children add
        // up to 3.
        assertEquals(3, added[1].selections.orEmpty().filter { it.name == "Guard" }.sumOf { it.number.toInt() })
        // The Captain adds 60 and the Guards add 30.
        assertEquals(before + 60 + 30, edit.state.value.totalCost)
    }

    /** The roster's cost check counts the unit just added, not the roster as it stood one edit before. */
    @Test
    fun theCostCheckCountsTheLatestEdit(): Unit = runBlocking {
        val edit = madeUpRosterEdit()
        // Lowers the roster's only cost limit to 100 on the object the editor holds, before any
        // unit is added.
        edit.roster!!.costLimits!!.single().value = "100"
        edit.addUnitNamed("Captain")
        edit.addUnitNamed("Guards")

        val state = edit.state.value
        // 60 for the Captain and 30 for the Guards make 120, over the 100 limit, and the message
        // must state both figures.
        assertEquals(120, state.totalCost)
        assertTrue(state.isOverCostLimit)
        assertEquals("pts limit exceeded: 120 / 100", state.validationResult!!.errors.single().message)
    }

    /** The Captain's optional Sword taken in the unit editor, as the roster editor opens it, and handed back into the roster. */
    @Test
    fun anOptionTakenInTheUnitEditorGoesBackIntoTheRoster(): Unit = runBlocking {
        val edit = madeUpRosterEdit()
        edit.addUnitNamed("Captain")
        val force = edit.state.value.forces.single()
        val captain = edit.state.value.selectionsPerForce[force.id]!!.single { it.name == "Captain" }
        val total = edit.state.value.totalCost
        val unit = EditSelectionViewModel(captain, edit.getOrLoadResourcesForForce(force)!!, edit.roster)
        // Options are gathered from every group, and single() fails unless exactly one is named
        // Sword.
        val sword = unit.getOptionGroups().values.flatten().single { it.name == "Sword" }
        assertEquals(0, unit.getSelectionCount(sword.id))

        // The unit editor changes only its own state. onSelectionUpdated is what writes the
        // changed selection back into the roster editor's force.
        unit.updateSelectionCount(sword.id, 1)
        edit.onSelectionUpdated(force.id, unit.state.value.selection)

        val edited = edit.state.value.selectionsPerForce[force.id]!!.single { it.name == "Captain" }
        assertEquals(listOf("Sword"), edited.selections.orEmpty().map { it.name })
        // The Sword adds exactly 5 to the total.
        assertEquals(total + 5, edit.state.value.totalCost)
    }

    @Test
    fun aChildForceIsAddedAndAUnitTransferredIntoIt(): Unit = runBlocking {
        val edit = madeUpRosterEdit()
        edit.addUnitNamed("Captain")
        val warband = edit.state.value.forces.single()
        // The child force is published asynchronously, so the test waits until the warband lists a
        // nested force.
        edit.addChildForce(warband.id, edit.getAvailableChildForces(warband).single { it.forceEntry.name == "Allied Band" })
        val child = withTimeout(10_000) { edit.state.first { state -> state.forces.single().forces.orEmpty().isNotEmpty() } }.forces.single().forces!!.single()
        val captain = edit.state.value.selectionsPerForce[warband.id]!!.single { it.name == "Captain" }
        val total = edit.state.value.totalCost

        // Moves the Captain by id. It must leave the warband, appear in the child under the same
        // id, and leave the total unchanged.
        edit.transferSelections(warband.id, child.id, setOf(captain.id))
        val state = edit.state.value
        assertTrue(state.selectionsPerForce[warband.id]!!.none { it.id == captain.id })
        assertEquals(captain.id, state.selectionsPerForce[child.id]!!.single { it.name == "Captain" }.id)
        assertEquals(total, state.totalCost)
    }

    /** Editing on the 10th edition: its Army Roster's Allied Contingent added, given a Strider, counted in the total and removed. */
    @Test
    fun aTenthEditionChildForceIsFilledCountedAndRemoved(): Unit = runBlocking {
        // Replaces the installed repositories with the made-up system under the wh40k-10e name, so
        // madeUpRosterEdit picks it and its Army Roster force entry.
        File(home, ".forces/repositories").deleteRecursively()
        MadeUpGameSystem.install(home, "wh40k-10e", "gamesystem-10e")
        val edit = madeUpRosterEdit("Army Roster")
        val army = edit.state.value.forces.single()
        val total = edit.state.value.totalCost
        edit.addChildForce(army.id, edit.getAvailableChildForces(army).single { it.forceEntry.name == "Allied Contingent" })
        val child = withTimeout(10_000) { edit.state.first { state -> state.forces.single().forces.orEmpty().isNotEmpty() } }.forces.single().forces!!.single()

        edit.addUnit(child.id, edit.getAvailableUnits(child).single { it.selectionEntry.name == "Strider" })
        // The Strider in the child force counts toward the roster total as 140 points.
        assertEquals(total + 140, edit.state.value.totalCost)
        // removeChildForce returns true on success. The total and the nested force list must then
        // return to where they were before the child was added.
        assertTrue(edit.removeChildForce(child.id))
        assertEquals(total, edit.state.value.totalCost)
        assertTrue(edit.state.value.forces.single().forces.isNullOrEmpty())
    }

    @Test
    fun fileInfoShowsTheRosterAndItsComputedSummary(): Unit = runBlocking {
        val file = File(data, "rosters/Made-Up Warband.ros")
        val force = RosterParser.parseForceOrGeneric(file.readText())
        // Built from the parsed force, an empty second list, the file name, a size label and the
        // parent directory.
        val info = FileInfoViewModel(force, emptyList(), file.name, "${file.length()} bytes", file.parent)

        // The summary is computed asynchronously and must equal a fresh ForceSummaryGenerator
        // result for the same force.
        val summary = withTimeout(10_000) { info.forceSummary.first { it.isNotEmpty() } }
        assertEquals(ForceSummaryGenerator().generateSummary(force), summary)
        assertEquals("Made-Up Skirmish", info.gameSystemName.value)
        assertEquals(setOf("Made-Up Faction"), info.factions.value.toSet())
    }
}
