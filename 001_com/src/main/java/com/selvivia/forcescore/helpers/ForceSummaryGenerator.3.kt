package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericUnit
import kotlin.math.roundToInt

class ForceSummaryGenerator {

    /**
     * Analyze playstyle characteristics
     */
    private fun analyzePlaystyle(force: ForceInterface): String {
        // Units of every type are counted here, but hasKeyword is false for anything that is not a
        // GenericUnit, so such units only add to the totals.
        val allUnits = force.subdivisions.flatMap { it.units }

        // Forces with fewer than five units get no playstyle text.
        if (allUnits.size < 5) return ""

        val battlefieldRoles = allUnits.flatMap { unit -> unit.battlefieldRoles() }
            .groupingBy { it }
            .eachCount()

        val characteristics = mutableListOf<String>()

        // Mobility analysis
        val fastUnits = battlefieldRoles["Fast Attack"] ?: 0
        val flyingUnits = allUnits.count {
            it.hasKeyword("Fly") || it.hasKeyword("Flyer")
        }
        val cavalryUnits = allUnits.count {
            it.hasKeyword("Cavalry") || it.hasKeyword("Mounted")
        }
        val transports = battlefieldRoles["Dedicated Transport"] ?: 0

        val mobileUnits = fastUnits + flyingUnits + cavalryUnits + transports
        // One unit can be counted in several mobility groups, so mobileUnits can exceed the unit
        // count. The integer halving floors, so with 7 units, 3 mobile units are enough.
        if (mobileUnits >= allUnits.size / 2) {
            characteristics.add("With $mobileUnits mobile units out of ${allUnits.size}, this is a highly mobile force")
        } else if (mobileUnits >= 3) {
            characteristics.add("The force includes $mobileUnits fast or flying units for tactical mobility")
        }

        // Durability analysis
        val elites = battlefieldRoles["Elite"] ?: 0
        val heavy = battlefieldRoles["Heavy Support"] ?: 0
        val monsters = allUnits.count { it.hasKeyword("Monster") }
        val vehicles = allUnits.count { it.hasKeyword("Vehicle") }

        val heavyUnits = elites + heavy + monsters + vehicles
        // Multiplying before dividing keeps the rounding small: 7 units gives 14 / 3 = 4 heavy
        // units needed.
        if (heavyUnits >= allUnits.size * 2 / 3) {
            characteristics.add("$heavyUnits of ${allUnits.size} units are heavy, elite, or armored, suggesting high durability")
        } else if (heavy >= 3) {
            characteristics.add("$heavy Heavy Support units provide substantial firepower")
        }

        // Offensive focus
        val assaultUnits = allUnits.count {
            it.name.contains("Assault", ignoreCase = true) ||
                    it.name.contains("Berzerker", ignoreCase = true) ||
                    it.name.contains("Combat", ignoreCase = true)
        }
        // With 5 units the threshold is 5 / 3 = 1, so a single matching name adds this line.
        if (assaultUnits >= allUnits.size / 3) {
            characteristics.add("$assaultUnits assault-oriented units indicate an aggressive close combat focus")
        }

        // Troop composition
        val troops = battlefieldRoles["Troops"] ?: battlefieldRoles["Battleline"] ?: 0
        val hqs = battlefieldRoles["HQ"] ?: battlefieldRoles["Character"] ?: 0

        if (troops >= allUnits.size / 2) {
            characteristics.add("$troops Troops units form a solid core for objective holding")
        } else if (troops == 0 && allUnits.size >= 5) {
            characteristics.add("Notably lacks core Troops choices")
        }

        // Elite proportion
        if (elites >= allUnits.size / 2) {
            characteristics.add("Elite-heavy composition with $elites Elite units")
        }

        return if (characteristics.isNotEmpty()) {
            characteristics.joinToString(". ") + "."
        } else ""
    }

    private fun Any?.countModels(): Int = 1
    /**
     * Matching is a case-insensitive substring test, so "Fly" also matches "Flyer". A null
     * receiver or any non-GenericUnit gives false.
     */
    private fun Any?.hasKeyword(keyword: String): Boolean {
        return when (this) {
            is GenericUnit -> this.keywords.any { it.contains(keyword, ignoreCase = true) }
            else -> false
        }
    }

    /**
     * Analyze battle-focused insights for 40k 10e
     */
    private fun analyzeWarhammer40K10e(force: ForceInterface): String {
        // Only GenericUnit instances are analysed, so allUnits.size below counts those alone.
        val allUnits = force.subdivisions.flatMap { it.units.filterIsInstance<GenericUnit>() }

        if (allUnits.isEmpty()) return ""

        val insights = mutableListOf<String>()

        // Characteristic values collected from unit and model profiles
        val toughnessValues = mutableListOf<Int>()
        val saveValues = mutableListOf<Int>()
        val woundsValues = mutableListOf<Int>()
        val movementValues = mutableListOf<Int>()

        // Values are gathered per profile, not per unit, so a unit with several model profiles
        // adds several values to each list.
        allUnits.forEach { unit ->
            unit.selection.profiles?.forEach { profile ->
                if (profile.typeName.contains("Unit", ignoreCase = true) ||
                    profile.typeName.contains("Model", ignoreCase = true)) {

                    profile.characteristics?.forEach { characteristic ->
                        when (characteristic.name.lowercase()) {
                            "t", "toughness" -> characteristic.value().toIntOrNull()?.let {
                                toughnessValues.add(it)
                            }
                            "sv", "save", "armour save" -> {
                                val saveValue = characteristic.value()
                                // Only the first digit run is kept, so "3+" gives 3. A lower
                                // number is a better save.
                                Regex("(\\d+)\\+?").find(saveValue)?.groupValues?.get(1)?.toIntOrNull()?.let {
                                    saveValues.add(it)
                                }
                            }
                            "w", "wounds" -> characteristic.value().toIntOrNull()?.let {
                                woundsValues.add(it)
                            }
                            "m", "movement", "move" -> {
                                val moveValue = characteristic.value()
                                // Extract number from movement (e.g., "6\" -> 6)
                                Regex("(\\d+)").find(moveValue)?.groupValues?.get(1)?.toIntOrNull()?.let {
                                    movementValues.add(it)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Toughness pattern analysis
        if (toughnessValues.isNotEmpty()) {
            val avgToughness = toughnessValues.average()
            // The list is non-empty here, so the fallback is never used.
            val maxToughness = toughnessValues.maxOrNull() ?: 0

            val durabilityDescription = when {
                // The band is picked from the unrounded average, so 9.6 reads "High durability
                // with average Toughness 10".
                avgToughness >= 10.0 -> "Exceptionally durable with average Toughness ${avgToughness.roundToInt()}"
                avgToughness >= 7.0 -> "High durability with average Toughness ${avgToughness.roundToInt()}"
                avgToughness >= 5.0 -> "Moderate durability with average Toughness ${avgToughness.roundToInt()}"
                else -> "Light units with average Toughness ${avgToughness.roundToInt()}"
            }

            if (maxToughness >= 12) {
                insights.add("$durabilityDescription, including units with T$maxToughness")
            } else {
                insights.add(durabilityDescription)
            }
        }

        // Save distribution
        if (saveValues.isNotEmpty()) {
            // The minimum is the best save. The list is non-empty, so 7 is never used.
            val bestSave = saveValues.minOrNull() ?: 7
            val avgSave = saveValues.average()

            // Branch order matters, because later checks assume bestSave is above the earlier
            // bounds.
            val saveInsight = when {
                bestSave <= 2 -> "Elite armor with ${countUnitsWithSave(allUnits, 2)} units having 2+ saves"
                bestSave <= 3 && avgSave <= 3.5 -> "Heavy armor across the force"
                bestSave <= 3 -> "Some units with 3+ armor saves"
                avgSave <= 4.5 -> "Moderate armor protection"
                else -> "Light armor overall"
            }
            insights.add(saveInsight)
        }

        // Movement profile
        if (movementValues.isNotEmpty()) {
            val avgMovement = movementValues.average()
            val fastUnits = movementValues.count { it >= 10 }
            val veryFastUnits = movementValues.count { it >= 12 }

            when {
                veryFastUnits >= 3 -> insights.add("High mobility with $veryFastUnits units moving 12\" or more")
                // Profile counts are compared against unit counts here. With 6 units, 2 profiles
                // at 10" or more qualify.
                fastUnits >= allUnits.size / 3 -> insights.add("Good mobility with $fastUnits fast-moving units")
                avgMovement >= 7.0 -> insights.add("Average movement speed of ${avgMovement.roundToInt()}\"")
            }
        }

        // Invulnerable saves detection
        val invulnerableSaves = allUnits.count { unit ->
            unit.abilities.any { ability ->
                ability.name.contains("Invulnerable", ignoreCase = true) ||
                        ability.value.contains("invulnerable save", ignoreCase = true)
            }
        }

        // Feel No Pain detection
        val feelNoPain = allUnits.count { unit ->
            unit.abilities.any { ability ->
                ability.name.contains("Feel No Pain", ignoreCase = true) ||
                        ability.value.contains("Feel No Pain", ignoreCase = true) ||
                        ability.name.contains("Disgustingly Resilient", ignoreCase = true)
            }
        }

        // Each unit counts at most once per ability type, but it can appear in both counts.
        if (invulnerableSaves > 0 || feelNoPain > 0) {
            val defensiveAbilities = mutableListOf<String>()
            if (invulnerableSaves > 0) defensiveAbilities.add("$invulnerableSaves units with invulnerable saves")
            if (feelNoPain > 0) defensiveAbilities.add("$feelNoPain units with damage reduction")

            insights.add("Enhanced defenses: ${defensiveAbilities.joinToString(", ")}")
        }

        return if (insights.isNotEmpty()) {
            insights.joinToString(". ") + "."
        } else ""
    }

}
