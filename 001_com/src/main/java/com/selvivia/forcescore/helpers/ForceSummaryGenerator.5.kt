package com.selvivia.forcescore.helpers

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.warcry.WCUnit
import kotlin.math.roundToInt

@StabilityInferred(parameters = 1)
class ForceSummaryGenerator {
    /**
     * Generates a concise analysis of a Warcry warband
     * Focuses on composition, mobility, durability, and leaders
     */
    private fun analyzeWarcry(force: ForceInterface): String {
        val allUnits = force.subdivisions.flatMap { it.units }
        val warcryUnits = allUnits.filterIsInstance<WCUnit>()

        // A force with no Warcry units yields an empty string rather than a sentence, so callers
        // can check for emptiness.
        if (warcryUnits.isEmpty()) return ""

        val analysis = mutableListOf<String>()

        // Unit composition breakdown
        val heroes = warcryUnits.filter { it.group() == "Hero" }
        val fighters = warcryUnits.filter { it.group() == "Fighter" }
        val monsters = warcryUnits.filter { it.group() == "Monster" }
        val thralls = warcryUnits.filter { it.group() == "Thrall" }

        val compositionParts = mutableListOf<String>()
        if (heroes.isNotEmpty()) compositionParts.add("${heroes.size} ${if (heroes.size == 1) "hero" else "heroes"}")
        if (fighters.isNotEmpty()) compositionParts.add("${fighters.size} ${if (fighters.size == 1) "fighter" else "fighters"}")
        if (monsters.isNotEmpty()) compositionParts.add("${monsters.size} ${if (monsters.size == 1) "monster" else "monsters"}")
        if (thralls.isNotEmpty()) compositionParts.add("${thralls.size} ${if (thralls.size == 1) "thrall" else "thralls"}")

        if (compositionParts.isNotEmpty()) {
            // This gives a serial comma for three or more parts, e.g. "1 hero, 4 fighters, and 1
            // monster".
            val compositionText = when (compositionParts.size) {
                1 -> compositionParts[0]
                2 -> "${compositionParts[0]} and ${compositionParts[1]}"
                else -> {
                    val last = compositionParts.last()
                    val others = compositionParts.dropLast(1).joinToString(", ")
                    "$others, and $last"
                }
            }
            analysis.add("The warband consists of $compositionText")
        }

        // Movement analysis - parse as integer (strip any quotes)
        val movementValues = warcryUnits.mapNotNull {
            // This strips inch marks, so "5\"" parses as 5. Values that still fail to parse are
            // dropped, so the average covers only parsed units.
            val numericPart = it.movement.replace("\"", "").toIntOrNull()
            numericPart
        }
        if (movementValues.isNotEmpty()) {
            val avgMovement = movementValues.average()
            val fastUnits = movementValues.count { it >= 5 }
            val veryFastUnits = movementValues.count { it >= 6 }

            when {
                // This uses integer division on all units, e.g. 5 units gives a threshold of 2.
                veryFastUnits >= warcryUnits.size / 2 ->
                    analysis.add("The warband is highly mobile with $veryFastUnits fighters moving 6\" or more")
                fastUnits >= warcryUnits.size / 2 ->
                    analysis.add("The warband has good mobility with $fastUnits fighters moving 5\" or more")
                avgMovement >= 4.5 ->
                    analysis.add("The warband has above average movement of ${avgMovement.roundToInt()}\"")
                avgMovement <= 3.5 ->
                    analysis.add("The warband is slower with ${avgMovement.roundToInt()}\" average movement")
            }
        }

        // Toughness analysis
        val toughnessValues = warcryUnits.mapNotNull { it.toughness.toIntOrNull() }
        if (toughnessValues.isNotEmpty()) {
            val avgToughness = toughnessValues.average()
            val highToughness = toughnessValues.count { it >= 4 }
            val veryHighToughness = toughnessValues.count { it >= 5 }

            when {
                // This tier uses a fixed count of 3, not a share of the warband.
                veryHighToughness >= 3 ->
                    analysis.add("The warband is exceptionally durable with $veryHighToughness fighters at Toughness 5+")
                highToughness >= warcryUnits.size / 2 ->
                    analysis.add("The warband is resilient with $highToughness fighters at Toughness 4+")
                avgToughness >= 4.0 ->
                    analysis.add("The warband has good durability with average Toughness ${avgToughness.roundToInt()}")
                avgToughness <= 3.0 ->
                    analysis.add("The warband is fragile with average Toughness ${avgToughness.roundToInt()}")
            }
        }

        // Wounds analysis
        val woundValues = warcryUnits.mapNotNull { it.wounds.toIntOrNull() }
        if (woundValues.isNotEmpty()) {
            val totalWounds = woundValues.sum()
            val avgWounds = woundValues.average()
            val highWounds = woundValues.count { it >= 20 }
            val eliteWounds = woundValues.count { it >= 15 }

            // The total sums only the wound values that parsed.
            analysis.add("The warband has a total of $totalWounds wounds")

            // Units with 20+ wounds also count toward 15+, so the 20+ check comes first.
            when {
                highWounds >= 2 ->
                    analysis.add("It contains $highWounds high-wound elite fighters (20+ wounds)")
                eliteWounds >= 3 ->
                    analysis.add("The warband is elite-heavy with $eliteWounds fighters having 15+ wounds")
                avgWounds >= 12.0 ->
                    analysis.add("The fighters are durable, averaging ${avgWounds.roundToInt()} wounds each")
                avgWounds <= 8.0 ->
                    analysis.add("This is a swarm-style warband averaging ${avgWounds.roundToInt()} wounds per fighter")
            }
        }

        // Hero analysis
        if (heroes.isNotEmpty()) {
            val heroStats = heroes.mapNotNull { hero ->
                val wounds = hero.wounds.toIntOrNull() ?: 0
                val toughness = hero.toughness.toIntOrNull() ?: 0

                when {
                    wounds >= 30 -> "${hero.name} (${wounds} wounds)"
                    else -> null
                }
            }

            if (heroStats.isNotEmpty()) {
                analysis.add("The warband has powerful leaders: ${heroStats.joinToString(", ")}")
            }
        }

        return if (analysis.isNotEmpty()) {
            // This joins sentences with ". " and ends with a period, e.g. "A. B.".
            analysis.joinToString(". ", postfix = ".")
        } else {
            ""
        }
    }

}
