package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eUnit
import kotlin.math.roundToInt

object ForceSummaryGenerator {

    /**
     * Analyze Horus Heresy 3rd Edition force for deeper insights
     */
    private fun analyzeHorusHeresy3e(force: ForceInterface): String {
        val allHh3Units = mutableListOf<WHH3eUnit>()

        // Gather all units
        gatherUnitsFromSubdivisions(allHh3Units, force.subdivisions)

        val hh3Units = allHh3Units
        // No units yields an empty summary rather than any sentence.
        if (hh3Units.isEmpty()) return ""

        val stats = mutableListOf<String>()

        // Legion/Faction Organization
        val legionName = force.subdivisions.firstOrNull()?.force?.catalogueName ?: ""
        val detachmentType = force.subdivisions.firstOrNull()?.type ?: ""
        if (legionName.isNotEmpty()) {
            // Loyalist is checked first, so a force whose units carry both keywords is reported as
            // Loyalist.
            val allegiance = when {
                hh3Units.any { it.keywords.any { kw -> kw.contains("Loyalist", true) } } -> "Loyalist"
                hh3Units.any { it.keywords.any { kw -> kw.contains("Traitor", true) } } -> "Traitor"
                else -> ""
            }
            if (allegiance.isNotEmpty()) {
                stats.add("This $allegiance $legionName force is organized as a $detachmentType")
            } else {
                stats.add("This $legionName force is organized as a $detachmentType")
            }
        }

        // Categorize units by type
        val infantry = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Infantry", true) }
        }
        // Vehicles are found by having vehicle profiles, not by keyword. A unit can fall into
        // several categories, such as both dreadnought and vehicle, so the counts may overlap.
        val vehicles = hh3Units.filter { unit ->
            unit.allVehicleProfiles.isNotEmpty()
        }
        val dreadnoughts = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Dreadnought", true) }
        }
        val primarchs = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Primarch", true) }
        }
        val characters = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Character", true) } ||
                    unit.keywords.any { it.contains("Unique", true) }
        }

        // Force composition by unit type
        val compositionParts = mutableListOf<String>()
        if (primarchs.isNotEmpty()) {
            compositionParts.add("${primarchs.size} Primarch${if (primarchs.size > 1) "s" else ""}")
        }
        // List equality holds only when both filters matched the same units in the same order. The
        // subtraction assumes primarchs also carry a Character or Unique keyword. For example, 4
        // such units including 1 primarch gives "1 Primarch, 3 characters".
        if (characters.isNotEmpty() && characters != primarchs) {
            val nonPrimarchChars = characters.size - primarchs.size
            if (nonPrimarchChars > 0) {
                compositionParts.add("$nonPrimarchChars character${if (nonPrimarchChars > 1) "s" else ""}")
            }
        }
        if (infantry.isNotEmpty()) {
            compositionParts.add("${infantry.size} infantry unit${if (infantry.size > 1) "s" else ""}")
        }
        if (dreadnoughts.isNotEmpty()) {
            compositionParts.add("${dreadnoughts.size} dreadnought${if (dreadnoughts.size > 1) "s" else ""}")
        }
        if (vehicles.isNotEmpty()) {
            compositionParts.add("${vehicles.size} vehicle${if (vehicles.size > 1) "s" else ""}")
        }

        if (compositionParts.isNotEmpty()) {
            // Three or more parts get a serial comma, e.g. "1 Primarch, 2 infantry units, and 1
            // vehicle".
            val composition = when (compositionParts.size) {
                1 -> compositionParts[0]
                2 -> "${compositionParts[0]} and ${compositionParts[1]}"
                else -> compositionParts.dropLast(1).joinToString(", ") + ", and ${compositionParts.last()}"
            }
            stats.add("The force contains $composition")
        }

        // Special unit specializations
        val terminators = hh3Units.filter { unit ->
            unit.name.contains("Terminator", true) ||
                    unit.keywords.any { it.contains("Terminator", true) }
        }
        val jumpInfantry = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Jump", true) }
        }
        val heavySupport = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Heavy Support", true) }
        }

        val specializations = mutableListOf<String>()
        // A single unit of a specialization is not reported; at least two are needed.
        if (terminators.size >= 2) {
            specializations.add("${terminators.size} Terminator units for elite assault")
        }
        if (jumpInfantry.size >= 2) {
            specializations.add("${jumpInfantry.size} Jump Infantry units for rapid deployment")
        }
        if (heavySupport.size >= 2) {
            specializations.add("${heavySupport.size} Heavy Support units for firepower")
        }

        if (specializations.isNotEmpty()) {
            stats.add("Specialized units include ${specializations.joinToString(", ")}")
        }

        // Toughness and Survivability Analysis
        val toughnessValues = mutableListOf<Int>()
        val saveValues = mutableListOf<Int>()
        val woundValues = mutableListOf<Int>()

        hh3Units.forEach { unit ->
            unit.allModelProfiles.forEach { profile ->
                profile.toughness.toIntOrNull()?.let { toughnessValues.add(it) }
                // "3+" becomes 3, and a lower value is a better save, so the best save is the
                // minimum. Saves that aren't numbers, like "-", are skipped.
                profile.save.replace("+", "").toIntOrNull()?.let { saveValues.add(it) }
                profile.wounds.toIntOrNull()?.let { woundValues.add(it) }
            }
        }

        if (toughnessValues.isNotEmpty()) {
            val avgToughness = toughnessValues.average()
            val maxToughness = toughnessValues.maxOrNull() ?: 0

            // The average covers every parsed model profile, e.g. toughness 4, 4, 7 averages 5.0
            // and is reported as 5. The max-toughness line only appears when the average is under
            // 5.
            if (avgToughness >= 5.0) {
                stats.add("High durability with average Toughness ${avgToughness.roundToInt()}")
            } else if (maxToughness >= 7) {
                stats.add("Includes tough units with Toughness $maxToughness")
            }
        }

        if (saveValues.isNotEmpty()) {
            val bestSave = saveValues.minOrNull() ?: 7
            val avgSave = saveValues.average()

            val termSaves = saveValues.count { it <= 2 }
            val powerArmor = saveValues.count { it == 3 }

            if (termSaves >= 5) {
                stats.add("Heavy elite force with $termSaves units having 2+ saves")
            } else if (powerArmor >= hh3Units.size / 2) {
                stats.add("Strong armor across the force with widespread 3+ saves")
            } else if (bestSave <= 2 && termSaves > 0) {
                stats.add("Elite units with Terminator armor (2+ saves)")
            }
        }

        // Vehicle Armor Analysis
        if (vehicles.isNotEmpty()) {
            val vehicleStats = mutableListOf<String>()
            vehicles.forEach { unit ->
                unit.allVehicleProfiles.forEach { vehicle ->
                    val hp = vehicle.hullPoints.toIntOrNull() ?: 0
                    // Unparseable values become 0, so they never meet the heavy-armor thresholds.
                    val front = vehicle.front.toIntOrNull() ?: 0

                    if (hp >= 5 || front >= 14) {
                        vehicleStats.add("heavy armor")
                    }
                }
            }

            if (vehicleStats.contains("heavy armor")) {
                stats.add("Armored support includes vehicles with heavy armor values")
            }
        }

        // Rite of War detection
        val riteOfWar = hh3Units.firstOrNull { unit ->
            unit.rules.any { it.name.contains("Rite of War", true) }
        }
        if (riteOfWar != null) {
            // The name comes from the first matching rule of the first unit that has one.
            val riteName = riteOfWar.rules.firstOrNull { it.name.contains("Rite of War", true) }?.name ?: ""
            if (riteName.isNotEmpty()) {
                stats.add("Force uses the $riteName")
            }
        }

        return if (stats.isNotEmpty()) {
            // Sentences are joined with ". " and end with ".", e.g. "A. B.".
            stats.joinToString(". ", postfix = ".")
        } else {
            ""
        }
    }

}
