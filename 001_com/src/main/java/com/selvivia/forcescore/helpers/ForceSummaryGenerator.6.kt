package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.warcry.WCAbilityActivationType
import com.selvivia.forcesmodels.warcry.WCUnit
import kotlin.math.roundToInt

class ForceSummaryGenerator() {

    private fun analyzeWarcryWeapons(force: ForceInterface): String {
        val allUnits = force.subdivisions.flatMap { it.units }
        val warcryUnits = allUnits.filterIsInstance<WCUnit>()
        
        // Returns an empty string without the fallback when the force has no WCUnit.
        if (warcryUnits.isEmpty()) return ""
        
        val weaponStats = mutableListOf<String>()
        
        // Collect all weapon profiles
        val damageValues = mutableListOf<Pair<Int, Int>>() // (normal, crit)
        val attackCounts = mutableListOf<Int>()
        val rangeValues = mutableListOf<Int>()
        val strengthValues = mutableListOf<Int>()
        
        warcryUnits.forEach { unit ->
            unit.allWeapons.forEach { weapon ->
                // Parse damage from "X/Y" format
                val damageParts = weapon.damage.split("/")
                // Damage not in "X/Y" form is skipped entirely. An unparseable side counts as 0,
                // and a profile is kept only if either side is positive.
                if (damageParts.size == 2) {
                    val normal = damageParts[0].toIntOrNull() ?: 0
                    val crit = damageParts[1].toIntOrNull() ?: 0
                    if (normal > 0 || crit > 0) {
                        damageValues.add(normal to crit)
                    }
                }
                
                // Parse attack count
                weapon.attacks.toIntOrNull()?.let { attackCounts.add(it) }
                
                // Parse range (may have quotes)
                weapon.range.replace("\"", "").toIntOrNull()?.let { rangeValues.add(it) }
                
                // Parse strength
                weapon.strength.toIntOrNull()?.let { strengthValues.add(it) }
            }
        }
        
        // Damage Analysis
        if (damageValues.isNotEmpty()) {
            val maxCrit = damageValues.maxOfOrNull { it.second } ?: 0
            val avgCrit = damageValues.map { it.second }.average()
            val avgNormal = damageValues.map { it.first }.average()
            
            // Each when adds at most one sentence per category, so branch order sets which message
            // wins.
            when {
                maxCrit >= 6 -> weaponStats.add("The warband has high damage potential with critical hits up to $maxCrit damage")
                avgCrit >= 4 -> weaponStats.add("Weapons deliver strong critical damage averaging ${avgCrit.roundToInt()}")
                avgNormal >= 2 -> weaponStats.add("Weapons provide solid base damage averaging ${avgNormal.roundToInt()} per hit")
            }
        }
        
        // Attack Density Analysis
        if (attackCounts.isNotEmpty()) {
            val totalAttacks = attackCounts.sum()
            val avgAttacks = attackCounts.average()
            val highAttackWeapons = attackCounts.count { it >= 4 }
            
            when {
                highAttackWeapons >= 3 -> weaponStats.add("The warband has high attack volume with $highAttackWeapons weapons having 4+ attacks")
                avgAttacks >= 3 -> weaponStats.add("The warband has good attack density averaging ${avgAttacks.roundToInt()} attacks per weapon")
                // For example, 4 units need at least 12 total attacks.
                totalAttacks >= warcryUnits.size * 3 -> weaponStats.add("The warband is offense-focused with $totalAttacks total attacks")
            }
        }
        
        // Range Analysis
        if (rangeValues.isNotEmpty()) {
            val rangedWeapons = rangeValues.count { it >= 3 }
            val longRangeWeapons = rangeValues.count { it >= 8 }
            val avgRange = rangeValues.filter { it >= 3 }.average()
            
            when {
                longRangeWeapons >= 2 -> weaponStats.add("The warband has long-range threats with $longRangeWeapons weapons at 8\"+ range")
                // Integer division sets the threshold: 5 units need 2 ranged weapons, and 1 unit
                // needs none, so this branch then always fires and the melee branch cannot be
                // reached.
                rangedWeapons >= warcryUnits.size / 2 -> weaponStats.add("The warband is shooting-focused with $rangedWeapons ranged weapons")
                rangedWeapons >= 2 -> weaponStats.add("The warband has some ranged support with $rangedWeapons shooting attacks")
                rangedWeapons == 0 -> weaponStats.add("This is a pure melee warband")
            }
        }
        
        // Strength Analysis
        if (strengthValues.isNotEmpty()) {
            val avgStrength = strengthValues.average()
            val highStrengthWeapons = strengthValues.count { it >= 5 }
            
            when {
                highStrengthWeapons >= 3 -> weaponStats.add("The warband has powerful attacks with $highStrengthWeapons Strength 5+ weapons")
                avgStrength >= 4 -> weaponStats.add("The warband has good hitting power at average Strength ${avgStrength.roundToInt()}")
                // An average strictly between 3 and 4 with fewer than three S5+ weapons adds no
                // sentence.
                avgStrength <= 3 -> weaponStats.add("The warband has lower strength attacks averaging ${avgStrength.roundToInt()}")
            }
        }
        
        // Ability Pool Analysis
        val abilityTypes = mutableMapOf<String, Int>()
        warcryUnits.forEach { unit ->
            unit.wcAbilities.forEach { ability ->
                val type = when (ability.activation.type) {
                    WCAbilityActivationType.DOUBLE -> "Double"
                    WCAbilityActivationType.TRIPLE -> "Triple"
                    WCAbilityActivationType.QUAD -> "Quad"
                    WCAbilityActivationType.REACTION -> "Reaction"
                    else -> null
                }
                // Other activation types are not counted.
                type?.let { abilityTypes[it] = (abilityTypes[it] ?: 0) + 1 }
            }
        }
        
        if (abilityTypes.isNotEmpty()) {
            // mutableMapOf keeps insertion order, and the sort is stable, so tied counts stay in
            // first-seen order, e.g. "2 Double abilities, 1 Reaction ability".
            val abilityDescriptions = abilityTypes.entries
                .sortedByDescending { it.value }
                .map { "${it.value} ${it.key} ${if (it.value == 1) "ability" else "abilities"}" }
            weaponStats.add("The warband has special abilities: ${abilityDescriptions.joinToString(", ")}")
        }
        
        return if (weaponStats.isNotEmpty()) {
            // ["A", "B"] becomes "A. B.".
            weaponStats.joinToString(". ", postfix = ".")
        } else {
            // Falls back to analyzeWeapons only when Warcry units exist but no category produced a
            // sentence.
            analyzeWeapons(force)
        }
    }
}
