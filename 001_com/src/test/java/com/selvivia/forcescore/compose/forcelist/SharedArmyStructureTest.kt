/*
 * Renders the add-to-army page for a parent force of the made-up roster, clicks a child force to
 * add it, and checks that the summary text counts two of that child.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvivia.forcescore.desktop.rosterEditViewModel
import com.selvivia.forcescore.helpers.MadeUpGameSystem
import com.selvivia.forcescore.helpers.MadeUpHome
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule

class SharedArmyStructureTest {
    @get:Rule
    val compose = createComposeRule()
    @get:Rule
    val madeUpHome = MadeUpHome()

    /** The add-to-army page of the made-up roster's Warband, fed by its edit view model, adds a second Allied Band. */
    @Test
    fun theAddToArmyPageAddsAChildForce() {
        val vm = rosterEditViewModel(MadeUpGameSystem().roster)
        // Takes the first force that has a child-forces label, that is, one that can hold child
        // forces.
        val force = vm.state.value.forces.first { vm.getChildForcesLabel(it) != null }
        compose.setContent {
            val state by vm.state.collectAsState()
            MaterialTheme {
                SharedAddToArmyPage(state.forces.single { it.id == force.id }, null, vm.getAvailableChildForces(force), vm.getChildForcesGroupedByCatalogue(force), { vm.addChildForce(force.id, it) }, {})
            }
        }
        compose.onNodeWithText("Allied Band").performClick()
        // The wait reads the force taken before the click, so it passes only when adding puts the
        // new child on that same object.
        compose.waitUntil(10_000) { force.forces.orEmpty().size == 2 }
        assertEquals("Allied Band ×2", armyStructureSummary(force, vm.getChildForcesGroupedByCatalogue(force), vm.getAvailableChildForces(force)))
    }
}
