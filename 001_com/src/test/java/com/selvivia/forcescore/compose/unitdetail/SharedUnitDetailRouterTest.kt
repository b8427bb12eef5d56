/*
 * Parses a stub roster file relative to the working directory, opens the router on the first unit,
 * and checks that its name, role, a measurement and a rule appear.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import com.selvivia.forcesmodels.RosterParser
import java.io.File
import org.junit.Rule
import kotlin.test.Test

class SharedUnitDetailRouterTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun unitDetailShowsTheRosterUnitItsProfileAndRules() {
        val force = RosterParser.parseForceOrGeneric(File("stubs/data/rosters/Made-Up Warband.ros").readText())
        val captain = force.subdivisions.first().units.first()

        compose.setContent { MaterialTheme { SharedUnitDetailRouter(unit = captain) } }

        compose.onNodeWithText("\"Old Brann\"").assertExists()
        // onFirst is used because the same text may appear in several nodes, where onNodeWithText
        // would fail.
        compose.onAllNodesWithText("Captain").onFirst().assertExists()
        // A substring match finds the 6-inch value inside a larger profile cell.
        compose.onAllNodesWithText("6\"", substring = true).onFirst().assertExists()
        compose.onAllNodesWithText("Brave").onFirst().assertExists()
    }
}
