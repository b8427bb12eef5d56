/*
 * Renders two meta screens with fixed data inside a Material theme and checks their visible text
 * and callbacks. The first feeds the synergies tab one pairing and one archetype, and records
 * which faction was picked and whether the explanation was asked for. The second drives the
 * tournament results list and switches its error on through mutable state.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvivia.forcescore.meta.models.MetaArchetype
import com.selvivia.forcescore.meta.models.UnitEdgeDTO
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertEquals

class MetaScreensUiTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun synergiesTabShowsPairingsAndArchetypesAndReportsTheFullFactionName() {
        var picked: String? = null
        var explained = false
        compose.setContent {
            MaterialTheme {
                SharedSynergiesTab(
                    factions = listOf("Imperium - Guard"),
                    selectedFaction = null,
                    pairings = listOf(UnitEdgeDTO("Captain", "Squad", cooccurrence = 7)),
                    archetypes = listOf(MetaArchetype("Gunline", listOf("Tank"))),
                    armiesAnalyzed = 12,
                    isLoading = false,
                    errorMessage = null,
                    onSelectFaction = { picked = it },
                    onRetry = {},
                    onShowCalculationExplanation = { explained = true },
                )
            }
        }
        compose.onNodeWithText("Captain + Squad").assertExists()
        compose.onNodeWithText("7 shared").assertExists()
        compose.onNodeWithText("Gunline").assertExists()
        // With armiesAnalyzed at 12, the tab shows the below-50 band text rather than the count
        // itself.
        compose.onNodeWithText("From < 50 armies").assertExists()
        // The chip shows only the part after the prefix, but the callback must receive the full
        // faction name.
        compose.onNodeWithText("Guard").performClick()
        compose.onNodeWithText("How is this data calculated?").performClick()
        assertEquals("Imperium - Guard", picked)
        assertEquals(true, explained)
    }

    @Test
    fun tournamentResultsListShowsFactionsAndAnErrorRetriesOnTap() {
        // The error is held in mutable state so that setting it later recomposes the screen with
        // the error row.
        val error = mutableStateOf<String?>(null)
        var retries = 0
        compose.setContent {
            MaterialTheme {
                TournamentResultsScreen(
                    factions = listOf(BCPFactionStatDTO("Orks", 40, 25.0, 3, 9)),
                    countries = emptyList(),
                    isLoading = false,
                    error = error.value,
                    selectedCountryCode = null,
                    selectedCountryDisplayName = null,
                    selectedGameSystem = TournamentGameSystem.WARHAMMER_40K,
                    viewMode = TournamentResultsViewMode.LIST,
                    onViewModeChanged = {},
                    onCountrySelected = { _, _ -> },
                    onRetry = { retries++ },
                )
            }
        }
        compose.onNodeWithText("Orks").assertExists()
        // Built from the DTO's 25.0 and 9: the decimal is shown as a whole percentage, followed by
        // the last value.
        compose.onNodeWithText("25% · 9").assertExists()
        error.value = "Offline"
        // The error text gets a tap-to-retry suffix, and one tap must call onRetry exactly once.
        compose.onNodeWithText("Offline · tap to retry").performClick()
        assertEquals(1, retries)
    }
}
