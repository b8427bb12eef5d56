/*
 * Checks Warhammer40KFlow and Mathhammer statistically. Every roll uses real random dice, so
 * assertions compare averages or counts over thousands of rolls with the expected dice maths
 * within a tolerance, or check bounds that hold for any roll. The shared params fix a 3+ attacker
 * at S4, AP-1 and D3 damage against a target with T4, a 3+ save and 2 health.
 */
package com.selvivia.mathhammerk

import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.Test

class Warhammer40KFlowTest {
    private fun params(attacks: String, attackers: Int, rerollHits: Int = 0) = Warhammer40KFlowParams(
        attacks = attacks, attackers = attackers, toHit = 3, rerollHitsRollsOf = rerollHits, autoHits = false,
        rerollWoundRollsOf = 0, strength = 4, armourPenetration = -1, damage = "D3",
        defenderToughness = 4, defenderSave = 3, defenderCover = 0, defenderReducesAPBy = null,
        defenderReducesDamageBy = null, defenderInvulnerableSave = null, defenderHealth = 2)

    private fun assertNear(expected: Double, actual: Double, tolerance: Double) =
        assertTrue(abs(expected - actual) <= tolerance, "expected $expected ± $tolerance, was $actual")

    @Test
    fun runAveragesMatchTheDiceMaths() {
        // 2 attackers x D6 = 7 attacks; hit 3+ = 4/6 -> 14/3; S4 vs T4 wounds 4+ = 1/2 -> 7/3;
        // save 3+ at AP-1 needs 4+, fails 1/2 -> 7/6 unsaved; D3 damage averages 2 -> 7/3.
        // Health 2: a 2 or 3 kills (2/3) -> 7/9 kills; a 3 wastes 1 (1/3) -> 7/18 wasted.
        // Critical hits are the sixes among 7 attacks -> 7/6.
        val runs = 20000
        var damage = 0.0; var killed = 0.0; var wasted = 0.0; var crits = 0.0
        repeat(runs) {
            // A fresh flow is built for each run. detailedResult is read only after run(), which
            // must have set it or the !! throws.
            val flow = Warhammer40KFlow(params("D6", 2))
            val total = flow.run()
            val result = flow.detailedResult!!
            // run() must return the same number the breakdown reports as totalDamage.
            assertEquals(total, result.totalDamage)
            damage += total; killed += result.modelsKilled; wasted += result.wastedDamage; crits += result.criticalHits
        }
        assertNear(7.0 / 3, damage / runs, 0.1)
        assertNear(7.0 / 9, killed / runs, 0.05)
        assertNear(7.0 / 18, wasted / runs, 0.03)
        assertNear(7.0 / 6, crits / runs, 0.05)
    }

    @Test
    fun hitRerollsOfOnesOrFailsAndUnsupportedRerolls() {
        fun hits(reroll: Int): Int {
            val flow = Warhammer40KFlow(params("6000", 1, reroll))
            // Calls the first step's process directly with a zero input, so only that stage runs,
            // and its result is the hit count from 6000 attacks.
            return flow.steps[0].process(flow.steps[0], GenericStepResult(0)).result
        }
        // Hit 3+ is 4/6. Rerolling ones adds 1/6 x 4/6: 6000 x 28/36 = 4000 + 667 = 4667.
        assertNear(4667.0, hits(1).toDouble(), 200.0)
        // Rerolling all fails adds 2/6 x 4/6: 6000 x 32/36 = 5333.
        assertNear(5333.0, hits(6).toDouble(), 200.0)
        // Rerolling hit rolls of 3 is expected to throw, unlike the values 1 and 6.
        assertFailsWith<Exception> { hits(3) }
    }

    @Test
    fun formulaRollsDiceAndAddsConstants() {
        assertEquals(4, Mathhammer.formula("4"))
        // 2D3+1 runs from 3 to 7 with mean 2 x 2 + 1 = 5.
        val rolls = List(4000) { Mathhammer.formula("2D3+1") }
        // With 4000 rolls every total from 3 to 7 is near certain to appear, so the set check
        // confirms the range at both ends.
        assertEquals((3..7).toSet(), rolls.toSet())
        assertNear(5.0, rolls.average(), 0.1)
    }

    @Test
    fun onesAlwaysFailAndSixesPassOnlyOutsideSaves() {
        // A save needing 7 fails even on a six, so nothing passes.
        assertEquals(0, Mathhammer.successes(6000, 7, true).totalSuccesses)
        val hits = Mathhammer.successes(6000, 7)
        // Outside a save a six still passes when 7 is needed, so every success is a six, about a
        // sixth of 6000.
        assertEquals(hits.sixes, hits.totalSuccesses)
        assertNear(1000.0, hits.totalSuccesses.toDouble(), 150.0)
        // A save needing 1 passes every die that is not a one, so successes and ones together
        // account for all 6000 dice.
        val saves = Mathhammer.successes(6000, 1, true)
        assertEquals(6000, saves.totalSuccesses + saves.ones)
        assertTrue(saves.ones > 0)
    }
}
