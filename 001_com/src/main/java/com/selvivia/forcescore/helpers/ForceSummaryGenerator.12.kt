package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eUnit

class ForceSummaryGenerator {

    private fun analyzeHorusHeresy3eWeapons(force: ForceInterface): String {
        val allHh3Units = mutableListOf<WHH3eUnit>()
        gatherUnitsFromSubdivisions(allHh3Units, force.subdivisions)

        if (allHh3Units.isEmpty()) return ""

        val weaponStats = mutableListOf<String>()
        val rangedWeapons = mutableListOf<String>()
        val meleeWeapons = mutableListOf<String>()
        var totalWeapons = 0

        allHh3Units.forEach { unit ->
            unit.allWeapons.forEach { weapon ->
                totalWeapons++
                when (weapon.weaponType) {
                    com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eWeaponType.Ranged -> {
                        rangedWeapons.add(weapon.name)
                    }
                    com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eWeaponType.Melee -> {
                        meleeWeapons.add(weapon.name)
                    }
                    com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eWeaponType.Unknown -> {
                        // Fallback to range-based classification if weapon type is unknown
                        if (weapon.range.isNotEmpty() && !weapon.range.equals("Melee", ignoreCase = true) && !weapon.range.equals("-", ignoreCase = true)) {
                            rangedWeapons.add(weapon.name)
                        } else {
                            meleeWeapons.add(weapon.name)
                        }
                    }
                }
            }
        }

        // Weapon type summary
        if (rangedWeapons.isNotEmpty() || meleeWeapons.isNotEmpty()) {
            val weaponParts = mutableListOf<String>()
            if (rangedWeapons.isNotEmpty()) weaponParts.add("${rangedWeapons.size} ranged")
            if (meleeWeapons.isNotEmpty()) weaponParts.add("${meleeWeapons.size} melee")
            weaponStats.add("Armed with ${weaponParts.joinToString(" and ")} weapons")
        }

        // Special weapon types
        val allWeapons = allHh3Units.flatMap { it.allWeapons }
        val plasmaWeapons = allWeapons.count { it.name.contains("Plasma", ignoreCase = true) }
        val meltaguns = allWeapons.count { it.name.contains("Melta", ignoreCase = true) }
        val volkiteWeapons = allWeapons.count { it.name.contains("Volkite", ignoreCase = true) }
        val lascannons = allWeapons.count { it.name.contains("Lascannon", ignoreCase = true) }

        // Names are matched by case-insensitive substring, so one weapon can count toward several
        // categories, and "Force" names count as power weapons.
        val powerWeapons = allWeapons.count { it.name.contains("Power", ignoreCase = true) || it.name.contains("Force", ignoreCase = true) }
        val chainWeapons = allWeapons.count { it.name.contains("Chain", ignoreCase = true) }

        val specialWeapons = mutableListOf<String>()
        if (plasmaWeapons >= 3) specialWeapons.add("$plasmaWeapons plasma weapons")
        if (meltaguns >= 2) specialWeapons.add("$meltaguns melta weapons")
        if (volkiteWeapons >= 2) specialWeapons.add("$volkiteWeapons volkite weapons")
        if (lascannons >= 3) specialWeapons.add("$lascannons lascannons")
        if (powerWeapons >= 3) specialWeapons.add("$powerWeapons power weapons")
        if (chainWeapons >= 5) specialWeapons.add("$chainWeapons chain weapons")

        if (specialWeapons.isNotEmpty()) {
            weaponStats.add("Notable armament includes ${specialWeapons.joinToString(", ")}")
        }

        // Weapon traits analysis
        val breachingWeapons = allWeapons.count { it.traits.contains("Breaching", ignoreCase = true) }
        val rendingWeapons = allWeapons.count { it.traits.contains("Rending", ignoreCase = true) }
        val getsHotWeapons = allWeapons.count { it.traits.contains("Gets Hot", ignoreCase = true) }

        val traitDescriptions = mutableListOf<String>()
        if (breachingWeapons >= 3) traitDescriptions.add("$breachingWeapons Breaching weapons for anti-armor")
        if (rendingWeapons >= 2) traitDescriptions.add("$rendingWeapons Rending weapons")
        if (getsHotWeapons >= 3) traitDescriptions.add("$getsHotWeapons Gets Hot weapons (high risk/reward)")

        if (traitDescriptions.isNotEmpty()) {
            weaponStats.add("Weapon capabilities: ${traitDescriptions.joinToString(", ")}")
        }

        // Range-based classification
        val artilleryCount = allWeapons.count {
            // Quote marks are stripped so "48\"" parses as 48; ranges that aren't a bare integer
            // ("Melee", "-", "12-24") become 0 and count as neither long nor close range.
            val rangeNum = it.range.replace("\"", "").toIntOrNull() ?: 0
            rangeNum >= 48
        }
        val closeRangeCount = allWeapons.count {
            val rangeNum = it.range.replace("\"", "").toIntOrNull() ?: 0
            rangeNum in 1..12
        }

        if (artilleryCount >= 3) {
            weaponStats.add("Long-range firepower with $artilleryCount weapons at 48\"+ range")
        } else if (closeRangeCount >= rangedWeapons.size / 2) {
            weaponStats.add("Close-range focused firepower")
        }

        return if (weaponStats.isNotEmpty()) {
            // Sentences are joined with ". " and end with ".", for example "Armed with 4 ranged
            // and 2 melee weapons. Close-range focused firepower."
            weaponStats.joinToString(". ", postfix = ".")
        } else {
            analyzeWeapons(force) // Fallback to generic analysis
        }
    }

    /**
     * Walks the subdivisions depth-first, appending each subdivision's units before its
     * children's. Units that aren't GenericUnit are skipped, and results go into the caller's
     * list.
     */
    private fun gatherAllUnits(units: MutableList<GenericUnit>, subdivisions: List<SubdivisionInterface>) {
        subdivisions.forEach { subdivision ->
            units.addAll(subdivision.units.filterIsInstance<GenericUnit>())
            gatherAllUnits(units, subdivision.subdivisions)
        }
    }

}
