package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.GameSystem
import java.util.Locale

/**
 * Helper class for Mathhammer chart data processing and statistics.
 * Contains pure functions for calculating statistics and transforming data
 * for the damage distribution chart visualization.
 */
class MathhammerChartHelper {

    companion object {
        /**
         * Determines if critical hits should be displayed for a given game system.
         * 
         * @param gameSystem The game system being used
         * @return true if critical hits are configured for the system
         */
        fun shouldShowCriticalHits(gameSystem: GameSystem): Boolean {
            return when (gameSystem) {
                GameSystem.warhammer40k10thEdition,
                GameSystem.warhammer40k11thEdition,
                GameSystem.warhammerAgeOfSigmar4thEdition,
                GameSystem.warcry -> true
                else -> false
            }
        }
        
        /**
         * Maps raw simulation results to chart-ready format.
         * Converts iteration counts to percentage probabilities.
         * 
         * @param totalRuns Total number of simulation iterations
         * @param results Raw results mapping damage values to occurrence counts
         * @return List of pairs (Y-axis value, percentage) for chart rendering
         */
        fun mapResults(totalRuns: Int, results: Map<Int, Int>): List<Pair<String, Double>> {
            // A count of 250 out of 1000 runs becomes 25.0.
            return results.map { Pair(it.key.toString(), it.value.toDouble()/totalRuns*100) }
                .sortedBy { it.first.toInt() }
        }
        
        /**
         * Generates statistical facts from simulation results.
         * Calculates mean, mode, and probability statistics.
         * 
         * @param results List of (damage, probability) pairs
         * @param label Label for the Y-axis value type (e.g., "damage", "models killed")
         * @param criticalResults Optional list of (crits, probability) pairs for critical hits
         * @param showCriticals Whether critical hit information should be included
         * @return List of formatted fact strings describing the simulation
         */
        fun generateFacts(
            results: List<Pair<String, Double>>, 
            label: String = "damage", 
            criticalResults: List<Pair<String, Double>>? = null,
            showCriticals: Boolean = false
        ): List<String> {
            var per = 0.0
            var mostCommon = "0"
            var topOut = 0.0
            var weightedValue = 0.0
            
            // Percentages are divided by 100, so value 3 at 25% adds 0.75 to the mean.
            results.forEach { v ->
                weightedValue += v.first.toDouble() * (v.second / 100)
                
                // The strict comparison keeps the first of tied results, which is the lowest value
                // when the input comes from mapResults. With empty input the mode stays "0".
                if (v.second > topOut)
                {
                    mostCommon = v.first
                    topOut = v.second
                }

                // Every non-zero outcome counts towards the chance of doing anything, so this is
                // 100 minus the chance of zero.
                if (v.first != "0")
                    per += v.second
            }
            
            // Math.rint rounds halves to even, so 37.456 shows as 37.46 and a mean of 2.25 shows
            // as 2.2.
            val probability = Math.rint(per * 100) / 100
            val expected = Math.rint(weightedValue * 10)/10
            // Only the exact label "models killed" changes the wording; every other label says "do
            // damage".
            val action = if (label == "models killed") "kill any models" else "do damage"
            
            val facts = mutableListOf(
                "There is a **$probability%** chance you $action.",
                "**$mostCommon** $label is the most common simulated result.",
                "The mean is **$expected** $label."
            )
            
            // Add critical hit stats if enabled and provided
            if (showCriticals && criticalResults != null) {
                var critTotal = 0.0
                criticalResults.forEach { v ->
                    critTotal += v.first.toDouble() * (v.second / 100)
                }
                val avgCrits = Math.rint(critTotal * 10) / 10
                facts.add("Average critical hits (6s): **$avgCrits**")
            }
            
            return facts
        }
        
        /**
         * Calculates expected/mean value from weighted probability data.
         * 
         * @param results List of (value, probability) pairs
         * @return Expected value as a weighted average
         */
        fun meanValue(results: List<Pair<String, Double>>): Double {
            var weightedValue = 0.0
            results.forEach { v ->
                weightedValue += v.first.toDouble() * (v.second / 100)
            }
            // The result is left unrounded, unlike the mean shown in the facts.
            return weightedValue
        }

        // ==================== Stat Parsing ====================
        object StatParser {
            /**
             * Parses hit value from string format (e.g., "3+" → 3).
             */
            fun parseToHit(value: String): Int? {
                // "3+" gives 3, and a non-numeric value such as "*" gives null.
                return value.replace("+", "").toIntOrNull()
            }

            /**
             * Parses wound value from string format (e.g., "4" → 4, "6+" → 6).
             */
            fun parseToWound(value: String): Int? {
                return value.replace("+", "").toIntOrNull()
            }

            /**
             * Parses rend/armor penetration value (e.g., "-1" → 1, "-" → 0).
             */
            fun parseRend(value: String): Int? {
                // Swapping "-" for "0" turns "-1" into "01", which parses as 1, and a bare "-"
                // into "0".
                return value.replace("-", "0").toIntOrNull()
            }

            /**
             * Parses toughness value.
             */
            fun parseToughness(value: String): Int? {
                return value.toIntOrNull()
            }

            /**
             * Parses armor penetration value (e.g., "-1" → 1, "-" → 0).
             */
            fun parseAP(value: String): Int? {
                return value.replace("-", "0").toIntOrNull()
            }

            /**
             * Checks if a damage/attack value is variable (marked as "*").
             */
            fun isVariableValue(value: String): Boolean {
                return value == "*"
            }
        }

        // ==================== Weapon Modifier ====================
        object WeaponModifier {
            /**
             * Doubles a numeric attack count for Rapid Fire weapons within half range.
             */
            fun adjustAttacksForRapidFire(
                attacks: String,
                isRapidFire: Boolean,
                withinHalfDistance: Boolean
            ): String {
                return if (isRapidFire && withinHalfDistance) {
                    // Non-numeric counts such as dice expressions are returned unchanged, not
                    // doubled.
                    val num = attacks.toIntOrNull() ?: return attacks
                    (num * 2).toString()
                } else {
                    attacks
                }
            }

            /**
             * Adjusts attack count for weapons with multiple range profiles (e.g., "4/3" for Dakka).
             */
            fun adjustAttacksForDakka(
                attacks: String,
                isDakka: Boolean,
                withinHalfDistance: Boolean
            ): String {
                return if (isDakka) {
                    val parts = attacks.split("/")
                    if (parts.size == 2) {
                        // "4/3" gives "4" within half range and "3" beyond it. Strings without
                        // exactly one slash pass through untouched.
                        if (withinHalfDistance) parts[0] else parts[1]
                    } else {
                        attacks
                    }
                } else {
                    attacks
                }
            }

            /**
             * Calculates melee weapon strength, handling special cases.
             * 
             * @param weaponStrength String representation of weapon strength (may contain modifiers)
             * @param modelStrength Base strength of the attacking model
             * @return Calculated strength value
             */
            fun parseMeleeStrength(weaponStrength: String, modelStrength: Int): Int {
                return when {
                    // "user" or "u", in any case, means the model's own strength.
                    weaponStrength.lowercase(Locale.ROOT) in listOf("user", "u") -> modelStrength
                    weaponStrength.startsWith("+") -> 
                        modelStrength + (weaponStrength.replace("+", "").toIntOrNull() ?: 0)
                    // The "x" prefix matches either case; an unparsable factor multiplies by 1, so
                    // "x" alone keeps the model's strength. Model 4 with "x2" gives 8.
                    weaponStrength.lowercase(Locale.ROOT).startsWith("x") ->
                        modelStrength * (weaponStrength.replace("x", "", true).toIntOrNull() ?: 1)
                    // A leading "-" must be checked before the plain-integer case, or "-1" would
                    // become an absolute strength of -1 instead of model 4 giving 3.
                    weaponStrength.startsWith("-") -> 
                        modelStrength - (weaponStrength.replace("-", "").toIntOrNull() ?: 0)
                    // A plain number replaces the model's strength.
                    weaponStrength.toIntOrNull() != null -> weaponStrength.toInt()
                    else -> modelStrength
                }
            }
        }
    }
}
