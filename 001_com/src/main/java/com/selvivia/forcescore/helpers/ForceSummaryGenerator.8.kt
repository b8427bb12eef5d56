package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import kotlin.math.roundToInt

class ForceSummaryGenerator {

    // --- Warhammer Age of Sigmar 4th Edition Specific Analysis ---

    /**
     * Analyzes Age of Sigmar 4th edition army weapon statistics
     */
    private fun analyzeAgeOfSigmar4eWeapons(force: ForceInterface): String {
        val allAos4Units = mutableListOf<WAOS4eUnit>()
        gatherUnitsFromSubdivisions(allAos4Units, force.subdivisions)

        if (allAos4Units.isEmpty()) return ""

        val weaponAnalysis = mutableListOf<String>()

        // Collect weapon statistics
        val attacks = mutableListOf<Int>()
        val toHitValues = mutableListOf<Int>()
        val toWoundValues = mutableListOf<Int>()
        val rendValues = mutableListOf<Int>()
        val damageValues = mutableListOf<String>()
        val rangeValues = mutableListOf<Int>()

        allAos4Units.forEach { unit ->
            unit.allAttacks.forEach { weapon ->
                // Parse attacks
                weapon.attacks.toIntOrNull()?.let { attacks.add(it) }

                // Parse to hit values
                weapon.toHit.replace("+", "").toIntOrNull()?.let { toHitValues.add(it) }

                // Parse to wound values
                weapon.toWound.replace("+", "").toIntOrNull()?.let { toWoundValues.add(it) }

                // Parse rend values
                weapon.rend.replace("-", "").toIntOrNull()?.let { rendValues.add(it) }

                // Collect damage values
                if (weapon.damage.isNotEmpty()) {
                    // Damage stays as text because it can be a dice expression such as "D3".
                    damageValues.add(weapon.damage)
                }

                // Parse range values
                weapon.range.replace("\"", "").toIntOrNull()?.let { rangeValues.add(it) }
            }
        }

        // Analyze attack counts
        if (attacks.isNotEmpty()) {
            val totalAttacks = attacks.sum()
            val avgAttacks = attacks.average()
            val highAttackWeapons = attacks.count { it >= 5 }

            when {
                highAttackWeapons >= 5 -> weaponAnalysis.add("The army has exceptional attack output with $highAttackWeapons weapons having 5+ attacks")
                avgAttacks >= 3.0 -> weaponAnalysis.add("The army has good offensive output averaging ${avgAttacks.roundToInt()} attacks per weapon")
                // E.g. 5 units need at least 20 attacks in total.
                totalAttacks >= allAos4Units.size * 4 -> weaponAnalysis.add("The army is offense-focused with $totalAttacks total attacks")
            }
        }

        // Analyze accuracy
        if (toHitValues.isNotEmpty()) {
            val avgHit = toHitValues.average()
            val eliteAccuracy = toHitValues.count { it <= 2 }
            val goodAccuracy = toHitValues.count { it <= 3 }

            when {
                // Integer division: with fewer than 3 hit values the threshold is 0, so this
                // branch always matches and the later ones are never reached.
                eliteAccuracy >= toHitValues.size / 3 -> weaponAnalysis.add("Elite accuracy with many weapons hitting on 2+")
                goodAccuracy >= toHitValues.size * 2 / 3 -> weaponAnalysis.add("Good accuracy with most weapons hitting on 3+ or better")
                avgHit <= 3.5 -> weaponAnalysis.add("Reliable hitting with average ${avgHit.roundToInt()}+ to hit")
            }
        }

        // Analyze wounding
        if (toWoundValues.isNotEmpty()) {
            val avgWound = toWoundValues.average()
            val strongWounding = toWoundValues.count { it <= 3 }

            when {
                // As with accuracy, size / 2 is integer division; a single wound value gives a
                // threshold of 0, so this branch always wins.
                strongWounding >= toWoundValues.size / 2 -> weaponAnalysis.add("Strong wounding capability with many weapons wounding on 3+ or better")
                avgWound <= 3.5 -> weaponAnalysis.add("Good damage potential with average ${avgWound.roundToInt()}+ to wound")
            }
        }

        // Analyze armor penetration
        if (rendValues.isNotEmpty()) {
            val highRend = rendValues.count { it >= 2 }
            val anyRend = rendValues.count { it >= 1 }

            when {
                highRend >= 3 -> weaponAnalysis.add("Excellent armor penetration with $highRend weapons having Rend -2 or better")
                anyRend >= rendValues.size / 2 -> weaponAnalysis.add("Good armor penetration across the army")
                anyRend <= 2 -> weaponAnalysis.add("Limited armor penetration capabilities")
            }
        }

        // Analyze damage distribution
        if (damageValues.isNotEmpty()) {
            val highDamage = damageValues.count {
                it.contains("D6") || it.contains("d6") ||
                        it.contains("D3") || it.contains("d3") ||
                        (it.toIntOrNull() ?: 0) >= 3
            }
            val variableDamage = damageValues.count { it.contains("D", ignoreCase = true) }

            when {
                highDamage >= 3 -> weaponAnalysis.add("Multiple high-damage weapons for taking down tough targets")
                variableDamage >= damageValues.size / 3 -> weaponAnalysis.add("Variable damage output with many D3/D6 damage weapons")
            }
        }

        // Analyze shooting capabilities
        if (rangeValues.isNotEmpty()) {
            val rangedWeapons = rangeValues.count { it >= 3 }
            val longRangeWeapons = rangeValues.count { it >= 18 }
            val missileWeapons = rangeValues.count { it >= 12 }

            when {
                longRangeWeapons >= 3 -> weaponAnalysis.add("Strong ranged presence with $longRangeWeapons long-range weapons (18\"+)")
                // This compares a weapon count against a unit count, e.g. 9 units need at least 3
                // weapons of 12"+ range.
                missileWeapons >= allAos4Units.size / 3 -> weaponAnalysis.add("Good shooting support with $missileWeapons missile weapons")
                // Only reached when every parsed range is below 3 and fewer weapons than the
                // threshold are 12"+.
                rangedWeapons == 0 -> weaponAnalysis.add("Pure melee army with no ranged attacks")
                rangedWeapons <= 2 -> weaponAnalysis.add("Primarily melee-focused with limited shooting")
            }
        }

        // Analyze special abilities
        val allAbilities = allAos4Units.flatMap { unit ->
            unit.activatedAbilities + unit.passiveAbilities
        }
        val spellcasters = allAos4Units.count { it.spellAbilities.isNotEmpty() }
        val prayerUsers = allAos4Units.count { it.prayerAbilities.isNotEmpty() }

        if (allAbilities.isNotEmpty() || spellcasters > 0 || prayerUsers > 0) {
            val magicElements = mutableListOf<String>()
            if (allAbilities.isNotEmpty()) magicElements.add("${allAbilities.size} special abilities")
            if (spellcasters > 0) magicElements.add("$spellcasters spellcasting units")
            if (prayerUsers > 0) magicElements.add("$prayerUsers units with prayers")

            weaponAnalysis.add("The army has ${magicElements.joinToString(", ")}")
        }

        // Sentences are joined with ". " and get a final period, e.g. "A. B.".
        return if (weaponAnalysis.isNotEmpty()) {
            "${weaponAnalysis.joinToString(". ")}."
        } else {
            // Falls back to the general analysis when no AoS-specific sentence was produced.
            analyzeWeapons(force)
        }
    }

}
