/*
 * Simulates one attack sequence as four chained steps: hit rolls, wound rolls, saving throws and
 * damage, each built in the constructor from the parameters. run feeds each step's result into the
 * next, so hits become wound dice, unsaved wounds become damaging attacks, and total damage is
 * returned. The to-hit step stores critical hits in a field that the damage step copies into
 * detailedResult, so the order matters.
 */
package com.selvivia.mathhammerk

import kotlin.collections.listOf
import kotlin.math.abs
import kotlin.math.max

class Warhammer40KFlow(parameters: Warhammer40KFlowParams) : Flow {
    /**
     * Stays null until run reaches the damage step; each later run replaces it.
     */
    var detailedResult: Warhammer40KResult? = null
        private set
    /**
     * Written by the to-hit step from its sixes and read by the damage step.
     */
    var criticalHitsCount: Int = 0
        private set
    override var steps: List<Step>

    override fun run(): Int {
        // The to-hit step ignores this seed and starts from the attacker count.
        var previousResult: StepResult = GenericStepResult(0)

        this.steps.forEach { step ->
            previousResult = step.process.invoke(step, previousResult)
        }

        return previousResult.result
    }

    init {
        val toHitStep = Step("To Hit", parameters.toHit, { step, _ ->
            var totalAttacks = 0

            // Mathhammer.formula is evaluated once per attacker and summed.
            for (i in 1..(parameters.attackers)) {
                val numberOfAttacks = Mathhammer.formula(parameters.attacks)
                totalAttacks += numberOfAttacks
            }

            val successes: Mathhammer.SucccessesResult

            // With autoHits every attack succeeds, no reroll applies and sixes stay zero, so no
            // critical hits are recorded.
            if (parameters.autoHits) {
                successes = Mathhammer.SucccessesResult(totalAttacks, totalAttacks, 0, 0, 0, 0)
            } else {
                successes = Mathhammer.successes(totalAttacks, step.needing)

                val fails = totalAttacks - successes.totalSuccesses

                // A value of 1 rerolls only the ones: ones is replaced by those left after the
                // reroll, while the other tallies are added to.
                if (parameters.rerollHitsRollsOf == 1) {
                    val additionalSuccesses = Mathhammer.successes(successes.ones, step.needing)
                    successes.ones = additionalSuccesses.ones
                    successes.fours += additionalSuccesses.fours
                    successes.fives += additionalSuccesses.fives
                    successes.sixes += additionalSuccesses.sixes
                    successes.successLessThanSix += additionalSuccesses.successLessThanSix
                    successes.totalSuccesses += additionalSuccesses.totalSuccesses
                } else if (parameters.rerollHitsRollsOf == 6) {
                    val additionalSuccesses = Mathhammer.successes(fails, step.needing)
                    successes.ones = additionalSuccesses.ones
                    successes.fours += additionalSuccesses.fours
                    successes.fives += additionalSuccesses.fives
                    successes.sixes += additionalSuccesses.sixes
                    successes.successLessThanSix += additionalSuccesses.successLessThanSix
                    successes.totalSuccesses += additionalSuccesses.totalSuccesses
                } else if (parameters.rerollHitsRollsOf > 1) {
                    throw Exception("Re-rolling hit rolls of 2-5 exclusively is not yet supported.")
                }
            }

            criticalHitsCount = successes.sixes

            GenericStepResult(successes.totalSuccesses)
        })

        // The incoming result is the hit count; rerolls follow the same 1, 6 and 2-5 rules as the
        // to-hit step.
        val toWoundStep = Step("To Wound", strengthVsToughness(parameters.strength, parameters.defenderToughness), { step, dice ->
            val successes = Mathhammer.successes(dice.result, step.needing)

            val fails = dice.result - successes.totalSuccesses

            if (parameters.rerollWoundRollsOf == 1) {
                val additionalSuccesses = Mathhammer.successes(successes.ones, step.needing)
                successes.ones = additionalSuccesses.ones
                successes.fours += additionalSuccesses.fours
                successes.fives += additionalSuccesses.fives
                successes.sixes += additionalSuccesses.sixes
                successes.successLessThanSix += additionalSuccesses.successLessThanSix
                successes.totalSuccesses += additionalSuccesses.totalSuccesses
            } else if (parameters.rerollWoundRollsOf == 6) {
                val additionalSuccesses = Mathhammer.successes(fails, step.needing)
                successes.ones = additionalSuccesses.ones
                successes.fours += additionalSuccesses.fours
                successes.fives += additionalSuccesses.fives
                successes.sixes += additionalSuccesses.sixes
                successes.successLessThanSix += additionalSuccesses.successLessThanSix
                successes.totalSuccesses += additionalSuccesses.totalSuccesses
            } else if (parameters.rerollWoundRollsOf > 1) {
                throw Exception("Re-rolling wound rolls of 2-5 exclusively is not yet supported.")
            }

            GenericStepResult(successes.totalSuccesses)
        })

        val saveStep = Step("Save vs ${parameters.defenderSave}+", parameters.defenderSave, { step, dice ->
            var absoluteAP = abs(parameters.armourPenetration)
            // The sign of AP is dropped and any reduction subtracted, floored at zero: AP -2 with
            // a reduction of 1 gives 1.
            absoluteAP = max(0, absoluteAP - (parameters.defenderReducesAPBy ?: 0))

            // AP raises and cover lowers the roll needed: a 3+ save against AP 1 with cover 1
            // still needs 3.
            var needing = step.needing + absoluteAP - parameters.defenderCover
            
            // The invulnerable save is used only when it needs a lower roll: a modified 5 with a
            // 4+ invulnerable becomes 4.
            if (parameters.defenderInvulnerableSave != null && parameters.defenderInvulnerableSave < needing) {
                needing = parameters.defenderInvulnerableSave
            }

            val successes = Mathhammer.successes(dice.result, needing, true)

            val failed = dice.result - successes.totalSuccesses

            GenericStepResult(failed)
        })

        val damageStep = Step("Damage", 0, { step, dice ->
            var totalDamage = 0
            var modelsKilled = 0
            var wastedDamage = 0

            for (i in 0 until dice.result) {
                var attackDamage = Mathhammer.formula(parameters.damage)

                // Damage 2 reduced by 2 still deals 1.
                if (parameters.defenderReducesDamageBy != null) {
                    attackDamage = Math.max(1, attackDamage - parameters.defenderReducesDamageBy)
                }

                totalDamage += attackDamage

                // Each attack is judged alone: it kills only if its own damage reaches
                // defenderHealth, with the excess tallied as wasted; separate attacks are not
                // combined on one model.
                if (attackDamage >= parameters.defenderHealth) {
                    modelsKilled++
                    wastedDamage += attackDamage - parameters.defenderHealth
                }
            }

            detailedResult = Warhammer40KResult(totalDamage, modelsKilled, criticalHitsCount, wastedDamage)

            GenericStepResult(totalDamage)
        })

        steps = listOf(toHitStep, toWoundStep, saveStep, damageStep)
    }

    companion object {
        // Roll needed to wound for the given strength against toughness
        private fun strengthVsToughness(strength: Int, toughness: Int): Int {
            // Checked from the strongest case down: S8 vs T4 needs 2, S5 vs T4 needs 3, S3 vs T4
            // needs 5, S2 vs T4 needs 6.
            return if (strength >= toughness * 2) {
                2
            } else if (strength > toughness) {
                3
            } else if (strength == toughness) {
                4
            } else if (strength * 2 <= toughness) {
                6
            } else {
                5
            }
        }
    }
}
