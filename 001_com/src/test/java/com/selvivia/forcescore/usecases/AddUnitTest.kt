/*
 * Builds a new roster with one force of the made-up game system and asks GetAvailableUnitsUseCase
 * which units it may add. Each chosen unit is built with SelectionConstructor and appended to the
 * force's selections, so the next availability query and the next constructor call both see it.
 */
package com.selvivia.forcescore.usecases

import com.selvivia.forcescore.helpers.ForceFactory
import com.selvivia.forcescore.helpers.MadeUpGameSystem
import com.selvivia.forcescore.utils.RosterConstructor
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.viewmodels.AvailableUnit
import kotlin.test.Test
import kotlin.test.assertEquals

/** The units a new force offers, and adding one builds its selection with defaults and costs. */
class AddUnitTest {
    private val data = MadeUpGameSystem()

    @Test
    fun addingGuardsBuildsThreeGuardModelsAtTenPointsEach() {
        val roster = RosterConstructor.construct("New Warband", data.gameSystem)
        val forceEntry = data.gameSystem.forceEntries!!.single()
        val force = ForceFactory.createForceWithResources(forceEntry, data.resources, data.catalogue, roster)
        roster.forces!!.add(force)
        // Re-run after each add, since what is offered depends on the force's current selections.
        fun available() = GetAvailableUnitsUseCase().execute(force, data.resources, roster)
        fun add(unit: AvailableUnit) = SelectionConstructor.construct(
            link = unit.entryLink,
            resources = data.resources,
            entry = unit.selectionEntry,
            from = data.catalogue,
            linked = data.resources.linked,
            forceEntry = forceEntry,
            forceSelections = force.selections
        ).also { force.selections!!.add(it) }

        // Guards are hidden until the force has a Leader.
        assertEquals(listOf("Captain"), available().map { it.selectionEntry.name })
        // At this point the Captain is the only unit offered.
        add(available().single())
        val guards = add(available().single { it.selectionEntry.name == "Guards" })

        val models = guards.selections!!.single()
        assertEquals("Guard" to "3", models.name to models.number)
        // Three guards at ten points each give a single cost of "30" on the model selection.
        assertEquals("30", models.costs!!.single().value)
    }
}
