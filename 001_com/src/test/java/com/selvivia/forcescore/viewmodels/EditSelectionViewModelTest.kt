/*
 * Finds the installed game system by the roster's game-system id and loads the resources of the
 * roster's first force from it. It then opens the Guards selection in EditSelectionViewModel and
 * changes how many Guard models it holds.
 */
package com.selvivia.forcescore.viewmodels

import org.junit.Rule
import com.selvivia.forcescore.helpers.MadeUpGameSystem
import com.selvivia.forcescore.helpers.MadeUpHome
import kotlin.test.Test
import kotlin.test.assertEquals

/** A unit of the made-up roster edited through its view model, with the force's resources loaded as the roster editor loads them. */
class EditSelectionViewModelTest {
    @get:Rule
    val madeUpHome = MadeUpHome()

    @Test
    fun changingTheGuardCountUpdatesTheSelectionAndItsCost() {
        val roster = MadeUpGameSystem().roster
        val force = roster.forces!!.first()
        val guards = force.selections!!.first { it.name == "Guards" }
        val resources = InstalledGameSystem.find(roster.gameSystemId)!!.resourcesFor(force)!!
        val vm = EditSelectionViewModel(guards, resources, roster)
        val guard = vm.state.value.availableOptions.first { it.name == "Guard" }
        // The made-up roster starts with four guards.
        assertEquals(4, vm.getSelectionCount(guard.id))

        vm.updateSelectionCount(guard.id, 5)

        val model = vm.state.value.selection.selections!!.single { it.name == "Guard" }
        assertEquals("5", model.number)
        assertEquals(50.0, model.costs!!.single { it.name == "pts" }.value.toDouble())
        assertEquals(5, vm.getSelectionCount(guard.id))
    }
}
