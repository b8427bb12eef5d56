package com.selvivia.forcescore.helpers

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.killteam3e.KT3eUnit
import kotlin.math.roundToInt

@StabilityInferred(parameters = 1)
class ForceSummaryGenerator {
    // Builds the text summary for a Kill Team 3e force: its size, composition, stats and abilities.
    private fun analyzeKillTeam3e(force: ForceInterface): String {
        // Units from all subdivisions are pooled into one team.
        val units = force.subdivisions.flatMap { it.units }
        val kt3Units = units.filterIsInstance<KT3eUnit>()

        // Units that are not KT3eUnit are ignored; a force without any yields an empty string.
        if (kt3Units.isEmpty()) return ""

        val summaryParts = mutableListOf<String>()

        // Single operative vs kill team
        if (kt3Units.size == 1) {
            val unit = kt3Units.first()
            val unitParts = mutableListOf<String>()

            unitParts.add("This ${force.primaryCost} Points kill team consists of a single ${unit.name}")

            if (unit.movement.isNotEmpty()) unitParts.add("Movement ${unit.movement}\"")
            if (unit.actionPointLimit.isNotEmpty()) unitParts.add("APL ${unit.actionPointLimit}")
            if (unit.save.isNotEmpty()) unitParts.add("Save ${unit.save}")
            if (unit.wounds.isNotEmpty()) unitParts.add("Wounds ${unit.wounds}")

            val weaponCount = unit.weapons.size
            if (weaponCount > 0) unitParts.add("armed with $weaponCount weapon${if (weaponCount > 1) "s" else ""}")

            // The single-operative summary returns here, so it never includes ability, action or
            // power totals.
            return unitParts.joinToString(", ", postfix = ".")
        }

        // Kill Team composition
        val totalOperatives = kt3Units.size
        val leaders = kt3Units.count { it.isChief }

        val compositionParts = mutableListOf<String>()
        compositionParts.add("The kill team consists of $totalOperatives operative${if (totalOperatives > 1) "s" else ""}")

        if (leaders > 0) {
            compositionParts.add("including $leaders leader${if (leaders > 1) "s" else ""}")
        }

        summaryParts.add(compositionParts.joinToString(" "))

        // Team characteristics analysis
        val operatives = kt3Units
        // Non-numeric values are dropped, so each average covers only the operatives whose value
        // parses, while the half-team thresholds below divide the full operative count.
        val movements = operatives.mapNotNull { it.movement.toIntOrNull() }
        val apls = operatives.mapNotNull { it.actionPointLimit.toIntOrNull() }
        val wounds = operatives.mapNotNull { it.wounds.toIntOrNull() }
        // Strips "+" so "3+" becomes 3, and maps "-" to 7 so "-" ranks below any real save. Lower
        // means better, which is why the check below uses <= 4.0.
        val saves = operatives.mapNotNull { it.save.replace("+", "").replace("-", "7").toIntOrNull() }

        // Team speed analysis
        if (movements.isNotEmpty()) {
            val avgMovement = movements.average()
            val highMovementOps = movements.count { it >= 6 }

            when {
                // Integer division: with 5 operatives, 2 at 6" or more already count as half.
                highMovementOps >= operatives.size / 2 -> summaryParts.add("Fast team with many operatives having 6\" or more movement")
                // roundToInt rounds half up, so an average of 5.5 is reported as 6".
                avgMovement >= 5.5 -> summaryParts.add("Mobile team with average ${avgMovement.roundToInt()}\" movement")
            }
        }

        // Action economy analysis
        if (apls.isNotEmpty()) {
            val avgAPL = apls.average()
            val highAPLOps = apls.count { it >= 3 }

            when {
                highAPLOps >= operatives.size / 2 -> summaryParts.add("Elite team with many 3+ APL operatives")
                avgAPL >= 2.5 -> summaryParts.add("High action economy with average ${avgAPL.roundToInt()} APL")
            }
        }

        // Durability analysis
        if (saves.isNotEmpty() && wounds.isNotEmpty()) {
            val avgSave = saves.average()
            val avgWounds = wounds.average()
            val highWoundOps = wounds.count { it >= 10 }

            when {
                highWoundOps >= 2 -> summaryParts.add("Resilient team with $highWoundOps tough operatives (10+ wounds)")
                avgSave <= 4.0 && avgWounds >= 8.0 -> summaryParts.add("Durable team with good saves and wound pools")
                avgWounds >= 9.0 -> summaryParts.add("High wound count with average ${avgWounds.roundToInt()} wounds per operative")
            }
        }

        // Special abilities analysis
        val totalAbilities = kt3Units.sumOf { it.abilities.size }
        val totalActions = kt3Units.sumOf { it.actions.size }
        val totalPowers = kt3Units.sumOf { it.powers.size }

        val specialFeatures = mutableListOf<String>()
        if (totalAbilities > 0) specialFeatures.add("$totalAbilities abilities")
        if (totalActions > 0) specialFeatures.add("$totalActions unique actions")
        if (totalPowers > 0) specialFeatures.add("$totalPowers psychic powers")

        if (specialFeatures.isNotEmpty()) {
            summaryParts.add("The team has ${specialFeatures.joinToString(", ")}")
        }

        return if (summaryParts.isNotEmpty()) {
            summaryParts.joinToString(". ", postfix = ".")
        } else ""
    }

}
