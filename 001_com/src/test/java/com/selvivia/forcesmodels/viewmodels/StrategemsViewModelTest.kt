/*
 * Checks StrategemsViewModel's detachment and faction filters on a fixed list written straight
 * into its _stratagems and _showCore flows. It also checks the network service's download progress
 * against a stub server. Each view model gets a fresh temporary user.home before the database is
 * initialized. Filtered results come through a flow, so each test waits for the expected shape
 * before asserting.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcesmodels.network.CsvType
import com.selvivia.forcesmodels.network.DownloadProgress
import com.selvivia.forcesmodels.network.StrategemsNetworkService
import com.selvivia.forcesmodels.stratagems.StratagemData
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StrategemsViewModelTest {
    private fun stratagem(id: String, factionId: String, detachment: String?) =
        StratagemData(factionId, id, id, "Battle Tactic Stratagem", 1, "", "Either", "Any", detachment, null, "<b>WHEN:</b> now")

    private fun viewModel(): StrategemsViewModel {
        // user.home is set before AppDatabaseHolder.initialize, so each view model's database
        // opens under a new temporary directory.
        System.setProperty("user.home", Files.createTempDirectory("stratagems-home").toString())
        AppDatabaseHolder.initialize()
        return StrategemsViewModel().apply {
            // Core stratagems are shown. The list holds one core, two SM and one LoV stratagem.
            _showCore.value = true
            _stratagems.value = listOf(
                stratagem("Command Re-roll", "CORE", null),
                stratagem("Armour of Contempt", "SM", "Gladius Task Force"),
                stratagem("Ancestral Fortitude", "LoV", "Forgefather\u2019s Seekers"),
                stratagem("Wrath of the Ironstorm", "SM", "Ironstorm Spearhead"),
            )
        }
    }

    @Test
    fun detachmentFilterKeepsCoreAndThatDetachmentOnly(): Unit = runBlocking {
        val vm = viewModel()
        vm.filterByDetachment("Gladius Task Force")
        val shown = withTimeout(10_000) { vm.filteredStratagems.first { it.isNotEmpty() } }
        // The core stratagem stays alongside the chosen detachment's.
        assertEquals(listOf("Armour of Contempt", "Command Re-roll"), shown.map { it.name })

        // A straight apostrophe in the filter matches the curly one in the data, whatever the case.
        vm.filterByDetachment("forgefather's seekers")
        val seekers = withTimeout(10_000) { vm.filteredStratagems.first { list -> list.any { it.name == "Ancestral Fortitude" } } }
        assertEquals(listOf("Ancestral Fortitude", "Command Re-roll"), seekers.map { it.name })

        // With core hidden, only the detachment's own stratagem remains.
        vm._showCore.value = false
        vm.filterByDetachment("Ironstorm Spearhead")
        val noCore = withTimeout(10_000) { vm.filteredStratagems.first { it.size == 1 } }
        assertEquals("Wrath of the Ironstorm", noCore.single().name)
    }

    @Test
    fun factionFilterKeepsCoreAndEveryPrefixOfTheFaction(): Unit = runBlocking {
        val vm = viewModel()
        // Adds a BA stratagem, which the SM filter is expected to include.
        vm._stratagems.value += stratagem("Rage of the Fallen", "BA", "Liberator Assault Group")
        // Space Marines take in their chapters' stratagems (BA); other factions' stay out.
        vm.filterByFactionId("SM")
        val shown = withTimeout(10_000) { vm.filteredStratagems.first { it.size == 4 } }
        assertEquals(listOf("Armour of Contempt", "Command Re-roll", "Rage of the Fallen", "Wrath of the Ironstorm"), shown.map { it.name }.sorted())
        assertEquals("SM", vm.selectedFactionId.value)
    }

    @Test
    fun aFactionsDetachmentLeavesOutAnotherFactionsDetachmentOfTheSameName(): Unit = runBlocking {
        val vm = viewModel()
        // Same detachment name as the SM one but a different faction, so filtering by faction and
        // detachment together must leave it out.
        vm._stratagems.value += stratagem("Oathbound Strike", "LoV", "Gladius Task Force")
        vm.filterByFactionId("SM", "Gladius Task Force")
        val shown = withTimeout(10_000) { vm.filteredStratagems.first { it.isNotEmpty() } }
        assertEquals(listOf("Armour of Contempt", "Command Re-roll"), shown.map { it.name })
    }

    @Test
    fun aDownloadWithProgressReportsProgressBetweenStartingAndCompleted(): Unit = runBlocking {
        StubServerProcess().use {
            val steps = withTimeout(60_000) { StrategemsNetworkService().downloadWithProgress(CsvType.FACTIONS).toList() }
            assertEquals(DownloadProgress.Starting, steps.first())
            // There must be at least one step between the first and last, and every such step must
            // be InProgress.
            assertTrue(steps.drop(1).dropLast(1).isNotEmpty() && steps.drop(1).dropLast(1).all { it is DownloadProgress.InProgress }, "$steps")
            assertTrue(steps.last() is DownloadProgress.Completed, "$steps")
        }
    }
}
