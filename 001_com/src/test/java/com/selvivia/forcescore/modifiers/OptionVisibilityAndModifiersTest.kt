/*
 * Uses the made-up game system to check two condition-driven rules.
 * EvaluateOptionVisibilityUseCase must hide the guards entry unless the containing force has a
 * Captain. ModifierEvaluator must give the guards' fight characteristic 4 while a Captain is in
 * the roster and 3 without one. Each test gets a fresh MadeUpGameSystem from the field
 * initialisers, so removing the Captain in one test does not leak into another.
 */
package com.selvivia.forcescore.modifiers

import com.selvivia.forcescore.helpers.MadeUpGameSystem
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** An option hidden until a condition holds, and a characteristic raised by a modifier with a condition. */
class OptionVisibilityAndModifiersTest {
    private val data = MadeUpGameSystem()
    private val warband = data.roster.forces!!.single()

    /**
     * Changes the decoded roster in place, so the next evaluation sees the Captain gone.
     */
    private fun removeCaptain() = warband.selections!!.removeAll { it.name == "Captain" }

    @Test
    fun guardsAreHiddenUntilTheForceHasALeader() {
        val visibility = EvaluateOptionVisibilityUseCase(data.resources)
        fun guardsShown() = visibility.execute(
            entry = data.resources.sharedSelectionEntries.getValue("mus-se-guards"),
            link = data.resources.rootSelectionEntryLinks.getValue("mus-el-guards"),
            rosterContext = data.roster,
            containingForce = warband
        )
        assertTrue(guardsShown())
        removeCaptain()
        assertFalse(guardsShown())
    }

    @Test
    fun guardsStayHiddenInASecondWarbandWithoutALeader() {
        // The second force has no selections of its own while the first still holds the Captain.
        // Guards staying hidden shows that the leader condition is judged per containing force.
        val second = warband.copy(id = "mus-f-3", selections = arrayListOf(), forces = null)
        data.roster.forces!!.add(second)
        assertFalse(EvaluateOptionVisibilityUseCase(data.resources).execute(
            entry = data.resources.sharedSelectionEntries.getValue("mus-se-guards"),
            link = data.resources.rootSelectionEntryLinks.getValue("mus-el-guards"),
            rosterContext = data.roster,
            containingForce = second
        ))
    }

    @Test
    fun aGuardFightsBetterWhileACaptainIsInTheRoster() {
        // Rehydration runs once, before any characteristic is read. The value is resolved afresh
        // on each call, so removing the Captain changes it without rehydrating again.
        ProfileRehydrator.rehydrateForce(warband, data.resources, data.roster)
        val guards = warband.selections!!.single { it.name == "Guards" }
        fun fight() = ModifierEvaluator().resolveProfileCharacteristic(
            guards, "Unit", "mus-ct-fight", data.resources, data.roster, warband
        )
        assertEquals("4", fight())
        removeCaptain()
        assertEquals("3", fight())
    }
}
