/*
 * Checks that the 11th-edition mission matrix is keyed by the ordered pair of dispositions:
 * swapping the pair gives a different mission, and an unknown one gives null.
 */
package com.selvivia.forcesmodels.missions

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class W40k11eMatrixTest {
    @Test
    fun missionIsLookedUpByBothDispositionsInOrder() {
        assertEquals("Determined Acquisition", W40k11eMatrix.missionFor("take-and-hold", "disruption")?.name)
        assertEquals("Death Trap", W40k11eMatrix.missionFor("disruption", "take-and-hold")?.name)
        assertNull(W40k11eMatrix.missionFor("take-and-hold", "unknown"))
    }
}
