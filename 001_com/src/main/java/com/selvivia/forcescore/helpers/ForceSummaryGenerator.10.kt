package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.killteam3e.KT3eUnit

class ForceSummaryGenerator {

    private fun analyzeKillTeam3eWeapons(force: ForceInterface): String {
        val allUnits = force.subdivisions.flatMap { it.units }
        val kt3Units = allUnits.filterIsInstance<KT3eUnit>()
        
        // Only KT3eUnit units are considered, and an empty string is returned when there are none
        // or they carry no weapons.
        if (kt3Units.isEmpty()) return ""
        
        val weaponStats = mutableListOf<String>()
        
        val allWeapons = kt3Units.flatMap { it.weapons }
        if (allWeapons.isEmpty()) return ""
        
        val totalWeapons = allWeapons.size
        val meleeWeapons = allWeapons.filter { it.melee }
        val rangedWeapons = allWeapons.filter { !it.melee }
        
        // Basic loadout analysis
        val weaponParts = mutableListOf<String>()
        if (rangedWeapons.isNotEmpty()) weaponParts.add("${rangedWeapons.size} ranged")
        if (meleeWeapons.isNotEmpty()) weaponParts.add("${meleeWeapons.size} melee")
        
        if (weaponParts.isNotEmpty()) {
            weaponStats.add("The kill team is equipped with ${weaponParts.joinToString(" and ")} weapons")
        }
        
        // Power analysis using KT3e specific stats
        if (rangedWeapons.isNotEmpty()) {
            val specialWeapons = rangedWeapons.count { weapon ->
                val specialRules = weapon.specialRules
                // These are case-insensitive substring checks, so any rule text containing "ap",
                // such as "Rapid", also counts.
                specialRules.contains("AP", ignoreCase = true) ||
                specialRules.contains("Hot", ignoreCase = true) ||
                specialRules.contains("Blast", ignoreCase = true) ||
                specialRules.contains("Torrent", ignoreCase = true) ||
                specialRules.contains("Silent", ignoreCase = true) ||
                specialRules.contains("Indirect", ignoreCase = true)
            }
            
            // Simple heuristic for high damage - look for damage parts that suggest big numbers
            val highDamageWeapons = rangedWeapons.count { weapon ->
                val damage = weapon.damage
                // Look for higher damage values in @/@ format
                if (damage.contains("/")) {
                    // Damage is read as "x/y" and only the part after the last slash counts: "3/5"
                    // gives 5 and counts as high damage, "3/4" does not, and a non-numeric tail
                    // parses to null and is not counted.
                    val hitDamage = damage.split("/").lastOrNull()?.toIntOrNull()
                    hitDamage != null && hitDamage >= 5  // 5+ hit damage suggests powerful weapon
                } else {
                    false
                }
            }
            
            // The else-if chain adds at most one ranged sentence, and high damage takes precedence
            // over special rules and count.
            if (highDamageWeapons >= 2) {
                weaponStats.add("Strong firepower with $highDamageWeapons high-damage weapons")
            } else if (specialWeapons >= 2) {
                weaponStats.add("Multiple special weapons providing tactical flexibility")
            } else if (rangedWeapons.size >= 4) {
                weaponStats.add("Shooting-focused team with ${rangedWeapons.size} ranged weapons")
            }
        }
        
        if (meleeWeapons.isNotEmpty()) {
            val powerMeleeWeapons = meleeWeapons.count { weapon ->
                val specialRules = weapon.specialRules
                val criticalRules = weapon.criticalHitsRules
                specialRules.contains("Lethal", ignoreCase = true) ||
                specialRules.contains("Brutal", ignoreCase = true) ||
                specialRules.contains("Rending", ignoreCase = true) ||
                criticalRules.contains("MW", ignoreCase = true) ||
                criticalRules.contains("Stun", ignoreCase = true)
            }
            
            if (powerMeleeWeapons >= 2) {
                weaponStats.add("Good close combat capability with $powerMeleeWeapons power weapons")
            } else if (meleeWeapons.size >= 3) {
                weaponStats.add("Strong melee presence with ${meleeWeapons.size} close combat weapons")
            }
        }
        
        // Balance analysis
        if (rangedWeapons.isNotEmpty() && meleeWeapons.isNotEmpty()) {
            // Melee is non-empty here, so the division is defined. 4 ranged / 5 melee = 0.8 is
            // balanced, while ratios just above 1.2 up to 2.0, or from 0.5 to just under 0.8, add
            // no sentence.
            val rangedRatio = rangedWeapons.size.toFloat() / meleeWeapons.size
            if (rangedRatio in 0.8f..1.2f) {
                weaponStats.add("Balanced loadout for all-range combat")
            } else if (rangedRatio > 2.0f) {
                weaponStats.add("Shooting-focused with backup melee options")
            } else if (rangedRatio < 0.5f) {
                weaponStats.add("Assault-focused with limited shooting")
            }
        }
        
        // Sentences are joined with ". " and a final period, so ["A", "B"] becomes "A. B.".
        return if (weaponStats.isNotEmpty()) {
            weaponStats.joinToString(". ", postfix = ".")
        } else {
            analyzeWeapons(force) // Fallback to generic analysis
        }
    }
}
