/*
 * Builds a force from the made-up warband with RosterForceFactory and pins the exact wording of
 * its full, Brief and Medium summaries and of the opening sentence from ForceSummaryGenerator. The
 * unit count of 3 is the two units of the Warband plus the one of the Allied Band.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.RosterSummaryDetail
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The roster summary texts of the made-up warband. */
class RosterSummaryTest {
    private val force = RosterForceFactory.createOrGeneric(MadeUpGameSystem().roster)

    @Test
    fun summariesNameTheArmyItsPointsAndUnits() {
        val full = force.getRosterSummary()
        // The summary text is passed as the failure message, so a mismatch shows what was actually
        // produced.
        assertTrue("Army: Made-Up Warband\n" in full && "Points: 135\n" in full, full)
        assertTrue("Warband: 2 units\nAllied Band: 1 units" in full, full)
        assertTrue("- Captain — cost: 65 points\n" in force.getRosterSummary(RosterSummaryDetail.Brief))
        assertTrue("- Guards — cost: 40 points [Troops]" in force.getRosterSummary(RosterSummaryDetail.Medium))
        assertEquals(
            "This 135 Points Made-Up Faction force contains 3 units organized into 2 detachments.",
            ForceSummaryGenerator().generateSummary(force).substringBefore(" The force")
        )
    }
}
