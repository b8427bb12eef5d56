package com.selvivia.mathhammerk

import kotlin.random.Random

/**
 * Dice rolling for the flows: every call rolls real dice, so results vary from run to run.
 */
object Mathhammer {
    // One term of a formula: an optional sign, then "2D3" (count defaults to 1) or a plain number.
    private val term = Regex("([+-]?)(?:(\\d*)[dD](\\d+)|(\\d+))")

    /**
     * The counts of one batch of D6 rolls. ones counts every 1 rolled; fours, fives and sixes
     * count successful rolls showing that face, and successLessThanSix the successes below 6.
     */
    class SucccessesResult(
            var totalSuccesses: Int,
            var successLessThanSix: Int,
            var ones: Int,
            var fours: Int,
            var fives: Int,
            var sixes: Int)

    /**
     * Rolls a formula such as "3", "D6", "2D3+1" or "D6-1" and returns the total.
     */
    fun formula(formula: String): Int {
        var total = 0

        term.findAll(formula.replace(" ", "")).forEach { match ->
            val (sign, count, sides, constant) = match.destructured
            val value = if (sides.isEmpty()) {
                constant.toInt()
            } else {
                (1..(count.toIntOrNull() ?: 1)).sumOf { Random.nextInt(1, sides.toInt() + 1) }
            }
            total += if (sign == "-") -value else value
        }

        return total
    }

    /**
     * Rolls dice D6 and counts those reaching needing. A 1 always fails; a 6 always succeeds,
     * except on a save, where a 6 does not pass a save needing 7 or more.
     */
    fun successes(dice: Int, needing: Int, isSave: Boolean = false): SucccessesResult {
        val result = SucccessesResult(0, 0, 0, 0, 0, 0)

        for (i in 0 until dice) {
            val roll = Random.nextInt(1, 7)

            if (roll == 1) {
                result.ones++
            } else if (roll >= needing || (roll == 6 && !isSave)) {
                result.totalSuccesses++
                when (roll) {
                    4 -> result.fours++
                    5 -> result.fives++
                    6 -> result.sixes++
                }
                if (roll < 6) {
                    result.successLessThanSix++
                }
            }
        }

        return result
    }
}
