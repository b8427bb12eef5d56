package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericUnit
import kotlin.math.roundToInt

class ForceSummaryGenerator {

    /**
     * Comprehensive Warhammer 40K weapon analysis
     */
    private fun analyzeWarhammer40KWeapons(force: ForceInterface): String {
        val genericUnits = force.subdivisions.flatMap { it.units }.filterIsInstance<GenericUnit>()
        // An empty result here skips the fallback analysis.
        if (genericUnits.isEmpty()) return ""

        val weaponStats = mutableListOf<String>()
        val antiTypes = mutableMapOf<String, Int>()

        var highStrengthWeapons = mutableListOf<Int>()
        var highAPWeapons = mutableListOf<Int>()
        var highDamageWeapons = mutableListOf<String>()
        var longRangeWeapons = mutableListOf<Int>()

        // Analyze weapon data from unit compositions
        for (unit in genericUnits) {
            unit.selection.profiles?.forEach { profile ->
                if (profile.typeName.contains("Weapon", ignoreCase = true) ||
                    profile.typeName.contains("Ranged", ignoreCase = true)) {

                    // Extract weapon stats from characteristics
                    var strength = 0
                    var ap = 0
                    var damage = ""
                    var range = 0

                    profile.characteristics?.forEach { char ->
                        when (char.name.lowercase()) {
                            "strength", "s" -> {
                                // Only plain integers count. Values such as "2D6" or "User" leave
                                // strength at 0, and the weapon then stays out of the strength
                                // list.
                                char.value().toIntOrNull()?.let { strength = it }
                            }
                            "armour penetration", "ap" -> {
                                // AP is stored as a positive magnitude because the sign is outside
                                // the capture group. "-2" gives 2, and "0" stays 0 so it is not
                                // counted.
                                Regex("-?(\\d+)").find(char.value())?.groupValues?.get(1)?.toIntOrNull()?.let { ap = it }
                            }
                            "damage", "d" -> {
                                damage = char.value()
                            }
                            "range" -> {
                                // This takes the first run of digits, so "24\"" gives 24. "Melee"
                                // gives no match and keeps range at 0, which is excluded.
                                Regex("(\\d+)").find(char.value())?.groupValues?.get(1)?.toIntOrNull()?.let { range = it }
                            }
                        }
                    }

                    // Analyze weapon abilities for anti-keywords
                    profile.characteristics?.forEach { char ->
                        if (char.name.lowercase() in listOf("abilities", "keywords")) {
                            // Only the first Anti- match per characteristic is counted.
                            // "Anti-Vehicle 4+" adds one to "Vehicle".
                            Regex("Anti-([\\w\\s]+) (\\d+)\\+").find(char.value())?.let { match ->
                                val targetType = match.groupValues[1]
                                antiTypes[targetType] = (antiTypes[targetType] ?: 0) + 1
                            }
                        }
                    }

                    // Categorize significant weapons
                    if (strength > 0) highStrengthWeapons.add(strength)
                    if (ap > 0) highAPWeapons.add(ap)
                    if (damage.isNotEmpty()) highDamageWeapons.add(damage)
                    if (range > 0) longRangeWeapons.add(range)
                }
            }
        }

        // Generate tactical weapon summary
        if (highStrengthWeapons.isNotEmpty()) {
            val maxStrength = highStrengthWeapons.maxOrNull() ?: 0
            val avgStrength = highStrengthWeapons.average()
            val highStrengthCount = highStrengthWeapons.count { it >= 9 }

            when {
                highStrengthCount >= 5 -> weaponStats.add("Heavy anti-tank firepower with $highStrengthCount S9+ weapons")
                maxStrength >= 12 -> weaponStats.add("Includes titan-killing weapons at S$maxStrength")
                avgStrength >= 6.0 -> weaponStats.add("Good firepower with average weapon strength ${avgStrength.roundToInt()}")
            }
        }

        if (highAPWeapons.isNotEmpty()) {
            val maxAP = highAPWeapons.maxOrNull() ?: 0
            val highAPCount = highAPWeapons.count { it >= 2 }

            when {
                maxAP >= 4 -> weaponStats.add("Armor-piercing weapons including AP-$maxAP")
                // The threshold uses integer division, so 5 units need 2 matches. With a single
                // unit the threshold is 0, and this branch applies whenever AP-2+ is absent but
                // maxAP is under 4.
                highAPCount >= genericUnits.size / 2 -> weaponStats.add("Widespread AP-2 or better weapons")
            }
        }

        if (highDamageWeapons.isNotEmpty()) {
            // "D6", "2D6" and plain integers of 3 or more count here. "D3+1" and "2" do not.
            val multiDDamage = highDamageWeapons.count { it.contains("D6") || it.contains("d6") || (it.toIntOrNull() ?: 0) >= 3 }
            if (multiDDamage >= 3) {
                weaponStats.add("Multiple high-damage weapons for taking down hard targets")
            }
        }

        // Analyze specialized anti-keywords
        if (antiTypes.isNotEmpty()) {
            // Ties keep the order in which the map first saw each type.
            val topAntis = antiTypes.entries.sortedByDescending { it.value }.take(2)
            weaponStats.add("Specialized weapons: ${topAntis.map { "${it.value} Anti-${it.key} weapons" }.joinToString(", ")}")
        }

        // Range analysis for tactical positioning
        if (longRangeWeapons.isNotEmpty()) {
            val avgRange = longRangeWeapons.average()
            val longRangeCount = longRangeWeapons.count { it >= 36 }

            when {
                // Integer division again: with one unit the threshold is 0, so this branch always
                // wins over the average checks.
                longRangeCount >= genericUnits.size / 2 -> weaponStats.add("Long-range firebase capable of 36\"+ engagement")
                avgRange >= 24.0 -> weaponStats.add("Good shooting range averaging ${avgRange.roundToInt()}\"")
                avgRange <= 18.0 -> weaponStats.add("Close-range firepower focus")
            }
        }

        // This falls back even when weapons were parsed but none met a threshold.
        return if (weaponStats.isNotEmpty()) {
            "Weapons analysis: ${weaponStats.joinToString(". ")}."
        } else {
            analyzeWeapons(force) // Fallback to generic weapon analysis
        }
    }

    /**
     * Helper function to count units with a specific save value
     */
    private fun countUnitsWithSave(units: List<GenericUnit>, saveValue: Int): Int {
        // Null profiles or characteristics count as no match. "3+" matches saveValue 3.
        return units.count { unit ->
            unit.selection.profiles?.any { profile ->
                profile.characteristics?.any { char ->
                    char.name.lowercase() in listOf("sv", "save", "armour save") &&
                    char.value().let { saveStr ->
                        (Regex("(\\d+)\\+?").find(saveStr)?.groupValues?.get(1)?.toIntOrNull()) == saveValue
                    }
                } ?: false
            } ?: false
        }
    }

}
