/*
 * UI tests for picking a catalogue when adding a force. The first drives the desktop roster job
 * against the stub server under a made-up home whose game system is renamed before each test,
 * going from naming a roster to the editor showing a unit's cost. The second feeds a bare
 * AddForceBottomSheetViewModel five catalogue names and renders its display items with plain text
 * slots, then opens groups and picks catalogues.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selvivia.forcescore.desktop.DesktopApp
import com.selvivia.forcescore.desktop.rosterJobs
import com.selvivia.forcescore.helpers.MadeUpHome
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.viewmodels.AddForceBottomSheetViewModel
import com.selvivia.forcesmodels.GameSystem
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule

class SharedAddForceCatalogueListItemTest {
    @get:Rule
    val compose = createComposeRule()
    @get:Rule
    val madeUpHome = MadeUpHome("made-up-kill-team")
    /**
     * A getter, so each access reads the rule's directory as set for the running test.
     */
    private val home get() = madeUpHome.dir

    @BeforeTest
    fun renameTheGameSystem() {
        // Named as the stub server serves it, a game system the app composes rosters for.
        File(home, ".forces/repositories/made-up-kill-team/1/Made-Up Skirmish.gst").let {
            // replaceFirst changes only the first matching name attribute; if that text is absent,
            // the file is written back unchanged.
            it.writeText(it.readText().replaceFirst("name=\"Made-Up Skirmish\"", "name=\"Kill Team 1st Edition\""))
        }
    }

    /**
     * A roster started and edited from the start: a new roster's catalogue is picked from the catalogue list, a force of it added,
     * and the editor shows its unit at what the unit's models cost.
     */
    @Test
    fun aNewRostersCatalogueIsPickedFromTheList(): Unit = StubServerProcess().use {
        // The job is found by its title among rosterJobs; single fails if that title is missing or
        // appears more than once.
        compose.setContent { MaterialTheme { rosterJobs(DesktopApp()).single { it.title == "Start and edit a roster" }.screen() } }
        // onNode requires exactly one node that accepts text input, here the roster name field.
        compose.onNode(hasSetTextAction()).performTextInput("Test Band")
        // This matches by substring, so it clicks the single node whose text contains that marker.
        compose.onNodeWithText("○ ", substring = true).performClick()
        compose.onNodeWithText("Create roster").performClick()
        // Each step loads its next screen from the stub server, so the test waits up to 10 s for
        // the expected text before clicking it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Made-Up Faction")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Made-Up Faction").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Warband")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Warband").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Warband (Made-Up Faction)")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Edit roster").performClick()
        // The force comes with its Guards, a unit that costs 0 pts itself and whose three models cost 10 pts each.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Guards 30 pts")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Grouped catalogues open by group, sub-group and top-level sub-group, and each picks its own catalogue. */
    @Test
    fun groupsAndSubGroupsOpenAndPickTheirCatalogues() {
        // Five names: two share one prefix, one of them a Legends variant, two share the Homebrew
        // prefix, and one stands alone.
        val sheet = AddForceBottomSheetViewModel()
        sheet.initialize(
            listOf("Seraphon", "Stormcast Eternals", "Stormcast Eternals - Legends", "Homebrew - A", "Homebrew - B"),
            gameSystem = GameSystem.warhammerAgeOfSigmar4thEdition,
        )
        compose.setContent {
            val state by sheet.uiState.collectAsState()
            val expandedGroups = remember { mutableStateMapOf<String, Boolean>() }
            LazyColumn {
                // One lazy item per display entry. Each call gets the full list and its own index,
                // and the header toggles flip the shared expandedGroups map.
                items(state.displayItems.size) { index ->
                    SharedAddForceCatalogueListItem(
                        items = state.displayItems,
                        expandedGroups = expandedGroups,
                        catalogueItem = { _, name, onClick -> Text(name, Modifier.clickable(onClick = onClick)) },
                        onCatalogueSelected = sheet::selectCatalogue,
                        groupHeader = { name, count, _, toggle -> Text("$name ($count)", Modifier.clickable(onClick = toggle)) },
                        subGroupHeader = { name, count, _, toggle -> Text("$name ($count)", Modifier.clickable(onClick = toggle)) },
                        index = index,
                    )
                }
            }
        }
        // The first group's header counts three catalogues; opening it shows the standalone one
        // and a sub-group of two.
        compose.onNodeWithText("Order (3)").performClick()
        compose.onNodeWithText("Seraphon").assertExists()
        compose.onNodeWithText("Stormcast Eternals (2)").performClick()
        compose.onNodeWithText("Stormcast Eternals - Legends").performClick()
        // selectCatalogue updates uiState after the click rather than during it, so the check
        // waits for the new selection instead of reading it at once.
        compose.waitUntil(5_000) { sheet.uiState.value.selectedCatalogue == "Stormcast Eternals - Legends" }
        // Names that share a prefix outside any known group still form their own top-level group,
        // counted here as 2.
        compose.onNodeWithText("Homebrew (2)").performClick()
        compose.onNodeWithText("Homebrew - B").performClick()
        compose.waitUntil(5_000) { sheet.uiState.value.selectedCatalogue == "Homebrew - B" }
        assertEquals("Homebrew - B", sheet.uiState.value.selectedCatalogue)
    }
}
