/*
 * Each test changes the made-up roster, whose single force holds a Captain, Guards and one child
 * force. It then validates either the whole roster with RosterValidator or the one force with
 * ForceValidator, and checks the scope of the single error.
 */
package com.selvivia.forcescore.validation

import com.selvivia.forcescore.helpers.MadeUpGameSystem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A constraint breach and a cost limit, each reported at its scope. */
class RosterValidationTest {
    private val data = MadeUpGameSystem()
    /**
     * Each test gets a fresh MadeUpGameSystem, so changes to this force do not carry over.
     */
    private val warband = data.roster.forces!!.single()

    private fun validate() = RosterValidator(data.gameSystem, data.resources).validate(data.roster)

    @Test
    fun aSecondLeaderInAChildForceBreaksTheOneLeaderLimit() {
        assertTrue(validate().isValid)
        val captain = warband.selections!!.single { it.name == "Captain" }
        // The copy sits in the child force, so only a count across forces sees two leaders; the
        // error's scope therefore carries no force id.
        warband.forces!!.single().selections!!.add(captain.copy(id = "mus-s-captain-2"))

        val result = validate()
        assertFalse(result.isValid)
        assertEquals(ValidationScope.Category("mus-cat-leader", "Leader", null), result.errors.single().scope)
    }

    @Test
    fun aWarbandWithoutItsLeaderFailsItsForceCheck() {
        val forceEntry = data.gameSystem.forceEntries!!.single()
        fun validateWarband() = ForceValidator(data.resources).validate(warband, forceEntry, data.roster)
        assertTrue(validateWarband().isValid)
        warband.selections!!.removeAll { it.name == "Captain" }

        val result = validateWarband()
        assertFalse(result.isValid)
        // Checked at the force, the scope names the warband's id.
        assertEquals(ValidationScope.Category("mus-cat-leader", "Leader", warband.id), result.errors.single().scope)
    }

    @Test
    fun goingOverThePointsLimitIsARosterWideError() {
        val guard = warband.selections!!.single { it.name == "Guards" }.selections!!.single()
        // One guard model at 450 points takes the roster over its cost limit.
        guard.costs!!.single().value = "450"

        val result = validate()
        assertFalse(result.isValid)
        assertEquals(ValidationScope.Roster, result.errors.single().scope)
    }

    @Test
    fun aChildForcesPointsCountTowardsTheRosterLimit() {
        // 135 points in all, 30 of them in the Allied Band child force.
        data.roster.costLimits!!.single().value = "120"

        // Limit 120: without the child force the roster would hold 105 points, under the limit, so
        // the error shows that the child's 30 points are counted.
        val result = validate()
        assertFalse(result.isValid)
        assertEquals(ValidationScope.Roster, result.errors.single().scope)
    }
}
