package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import kotlin.math.roundToInt

class ForceSummaryGenerator {

    /**
     * Analyze an Age of Sigmar 4e force and extract key statistics
     */
    private fun analyzeAgeOfSigmar4e(force: ForceInterface): String {
        val regiments = mutableListOf<String>()
        val allUnits = mutableListOf<WAOS4eUnit>()
        val unitsPerRegiment = mutableMapOf<String, MutableList<WAOS4eUnit>>()
        gatherUnitsFromSubdivisions(regiments, unitsPerRegiment, allUnits, force.subdivisions)

        val aos4Units = allUnits

        // With no units there is nothing to summarize, so regiments alone never produce text and
        // the result is an empty string rather than a sentence.
        if (aos4Units.isEmpty()) return ""

        val stats = mutableListOf<String>()

        // Regimental organization
        if (regiments.isNotEmpty()) {
            val regimentParts = mutableListOf<String>()
            regimentParts.add("The army is organized into ${regiments.size} regiment${if (regiments.size > 1) "s" else ""}")

            // Show details for each regiment
            val regimentDetails = mutableListOf<String>()
            for ((regimentName, units) in unitsPerRegiment) {
                val heroes = units.count { it.isHero() }
                val monsters = units.count { it.isMonster() }
                // A unit that is both hero and monster is counted in both, so regular can go
                // negative. With 3 units of which 2 are hero monsters, heroes = 2, monsters = 2
                // and regular = -1, and the unit phrase is then left out.
                val regular = units.size - heroes - monsters
                val details = mutableListOf<String>()
                if (heroes > 0) details.add("$heroes hero${if (heroes > 1) "es" else ""}")
                if (monsters > 0) details.add("$monsters monster${if (monsters > 1) "s" else ""}")
                if (regular > 0) details.add("$regular unit${if (regular > 1) "s" else ""}")
                // A regiment whose counts are all zero or negative is left out of the details.
                if (details.isNotEmpty()) {
                    regimentDetails.add("$regimentName (${details.joinToString(", ")})")
                }
            }

            if (regimentDetails.isNotEmpty()) {
                regimentParts.add("consisting of ${regimentDetails.joinToString(" and ")}")
            }
            val regimentSummary = regimentParts.joinToString(" ")
            stats.add(regimentSummary)
        }

        // Unit composition analysis
        val heroes = aos4Units.filter { it.isHero() }
        val monsters = aos4Units.filter { it.isMonster() }
        val behemoths = aos4Units.filter { it.isBehemoth() }
        val battleline = aos4Units.filter { it.isBattleline() }
        val cavalry = aos4Units.filter { it.isCavalry() }
        val artillery = aos4Units.filter { it.isArtillery() || it.isWarMachine() }
        val wizards = aos4Units.filter { it.isWizard() }
        val priests = aos4Units.filter { it.isPriest() }

        // Army composition overview
        val compositionParts = mutableListOf<String>()
        if (heroes.isNotEmpty()) compositionParts.add("${heroes.size} ${if (heroes.size == 1) "hero" else "heroes"}")
        if (battleline.isNotEmpty()) compositionParts.add("${battleline.size} battleline ${if (battleline.size == 1) "unit" else "units"}")
        // Behemoths get their own phrase below, so they are excluded here to avoid counting them
        // twice. The check skips this when every monster is also a behemoth.
        if (monsters.isNotEmpty() && !behemoths.containsAll(monsters)) {
            val nonBehemothMonsters = monsters.filter { !it.isBehemoth() }
            if (nonBehemothMonsters.isNotEmpty()) {
                compositionParts.add("${nonBehemothMonsters.size} ${if (nonBehemothMonsters.size == 1) "monster" else "monsters"}")
            }
        }
        if (behemoths.isNotEmpty()) compositionParts.add("${behemoths.size} ${if (behemoths.size == 1) "behemoth" else "behemoths"}")
        if (cavalry.isNotEmpty()) compositionParts.add("${cavalry.size} cavalry ${if (cavalry.size == 1) "unit" else "units"}")
        if (artillery.isNotEmpty()) compositionParts.add("${artillery.size} artillery ${if (artillery.size == 1) "piece" else "pieces"}")

        if (compositionParts.isNotEmpty()) {
            // Three or more parts get a serial comma, e.g. "1 hero, 2 battleline units, and 1
            // behemoth".
            val composition = when (compositionParts.size) {
                1 -> compositionParts[0]
                2 -> "${compositionParts[0]} and ${compositionParts[1]}"
                else -> compositionParts.dropLast(1).joinToString(", ") + ", and ${compositionParts.last()}"
            }
            stats.add("The army fields $composition")
        }

        // Collect movement, save, wound and control values
        val movementValues = mutableListOf<Int>()
        val saveValues = mutableListOf<Int>()
        val woundValues = mutableListOf<Int>()
        val controlValues = mutableListOf<Int>()
        for (unit in aos4Units) {
            // Movement
            val movementValue = unit.movement.replace("\"", "").toIntOrNull()
            if (movementValue != null) {
                movementValues.add(movementValue)
            }

            // Save
            val saveValue = unit.save.replace("+", "").toIntOrNull()
            if (saveValue != null) {
                saveValues.add(saveValue)
            }

            // Wounds
            val woundValue = unit.wounds.toIntOrNull()
            if (woundValue != null) {
                woundValues.add(woundValue)
            }

            // Control
            val controlValue = unit.control.toIntOrNull()
            if (controlValue != null) controlValues.add(controlValue)
        }

        if (movementValues.isNotEmpty()) {
            val avgMovement = movementValues.average()
            val fastUnits = movementValues.count { it >= 8 }
            val veryFastUnits = movementValues.count { it >= 10 }
            val flyingUnits = aos4Units.count { it.canFly }
            // Thresholds divide the full unit count, including units whose movement didn't parse,
            // using integer division. With 5 units, 5 / 2 = 2, so 2 flyers qualify. Only the first
            // matching branch adds a sentence, and an average strictly between 4 and 6 adds none.
            if (flyingUnits > 0 && flyingUnits >= aos4Units.size / 2) stats.add("The army has exceptional mobility with $flyingUnits flying units")
            else if (veryFastUnits > 0 && veryFastUnits >= aos4Units.size / 3) stats.add("The army is highly mobile with $veryFastUnits units moving 10\" or more")
            else if (fastUnits > 0 && fastUnits >= aos4Units.size / 2) stats.add("The army has good mobility with $fastUnits units moving 8\" or more")
            else if (avgMovement >= 6.0) stats.add("The army has solid movement averaging ${avgMovement.roundToInt()}\"")
            else if (avgMovement <= 4.0) stats.add("The army is relatively slow with ${avgMovement.roundToInt()}\" average movement")
        }

        if (saveValues.isNotEmpty()) {
            // A lower save number is better, so the minimum is the best save. The list is
            // non-empty here, so the fallback is never used.
            val bestSave = saveValues.minOrNull() ?: 7
            val avgSave = saveValues.average()
            val heavyArmor = saveValues.count { it <= 3 }
            val goodArmor = saveValues.count { it <= 4 }
            if (heavyArmor > 0 && heavyArmor >= aos4Units.size / 2) stats.add("The army is heavily armored with $heavyArmor units having 3+ or better saves")
            else if (bestSave <= 2) stats.add("The army includes elite units with 2+ saves")
            else if (goodArmor >= aos4Units.size * 2 / 3) stats.add("The army has solid protection with most units having 4+ or better saves")
            else if (avgSave >= 5.0) stats.add("The army relies more on numbers than armor with average ${avgSave.roundToInt()}+ saves")
        }

        if (woundValues.isNotEmpty()) {
            val totalWounds = woundValues.sum()
            val avgWounds = woundValues.average()
            val toughUnits = woundValues.count { it >= 10 }
            val eliteUnits = woundValues.count { it >= 5 }
            stats.add("The army has a total wound pool of $totalWounds")
            // Only the first matching durability sentence is added after the wound total.
            if (toughUnits >= 3) stats.add("It contains $toughUnits tough units with 10+ wounds each")
            else if (eliteUnits > 0 && eliteUnits >= aos4Units.size / 2) stats.add("Most units are durable with $eliteUnits having 5+ wounds")
            else if (avgWounds >= 6.0) stats.add("Units are resilient, averaging ${avgWounds.roundToInt()} wounds each")
            else if (avgWounds <= 3.0) stats.add("This is a horde-style army averaging ${avgWounds.roundToInt()} wounds per unit")
        }

        if (controlValues.isNotEmpty()) {
            val totalControl = controlValues.sum()
            val avgControl = controlValues.average()
            stats.add("The army has $totalControl total Control for objective play")
            if(avgControl >= 2.0) stats.add("Units provide strong board control averaging ${avgControl.roundToInt()} Control each")
            else if (totalControl >= aos4Units.size * 2) stats.add("Good objective presence with abundant Control values")
        }

        // Special units
        if (wizards.isNotEmpty() || priests.isNotEmpty()) {
            val magicParts = mutableListOf<String>()
            if (wizards.isNotEmpty()) magicParts.add("${wizards.size} ${if (wizards.size == 1) "wizard" else "wizards"}")
            if (priests.isNotEmpty()) magicParts.add("${priests.size} ${if (priests.size == 1) "priest" else "priests"}")

            // The guard above ensures magicParts holds one or two entries.
            val magicDesc = if (magicParts.size == 2) "${magicParts[0]} and ${magicParts[1]}" else magicParts[0]
            stats.add("The army has magical support with $magicDesc")
        }

        // Centerpiece models
        if (behemoths.isNotEmpty()) {
            // At most two behemoths are named, taken in the order they were gathered.
            val behemothNames = behemoths.take(2).map { it.name }
            if (behemothNames.size == 1) {
                stats.add("Centerpiece model: ${behemothNames[0]}")
            } else {
                stats.add("Centerpiece models include ${behemothNames.joinToString(" and ")}")
            }
        }

        return if (stats.isNotEmpty()) {
            // Sentences are joined with a period and a space, and a final period is added. For
            // example, ["A", "B"] becomes "A. B."
            stats.joinToString(". ", postfix = ".")
        } else ""
    }
}
