package com.selvivia.forcescore.helpers

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.forcesmodels.ForceInterface
import kotlin.math.roundToInt

@StabilityInferred(parameters = 1)
class ForceSummaryGenerator {
	
	private fun analyzeComposition(force: ForceInterface): String {
		val allUnits = force.subdivisions.flatMap { it.units }
		
		if (allUnits.size < 3) return ""
		
		val unitRoles = allUnits.flatMap { it.battlefieldRoles() }
		val roleDistribution = unitRoles.groupingBy { it }.eachCount()
		
		val infantryCount = allUnits.count { hasKeyword(it, "Infantry") }
		val vehicleCount = allUnits.count { hasKeyword(it, "Vehicle") }
		val monsterCount = allUnits.count { hasKeyword(it, "Monster") }
		val characterCount = allUnits.count { unit ->
			unit.isChief() || hasKeyword(unit, "Character") || hasKeyword(unit, "Hero")
		}
		
		val descriptions = mutableListOf<String>()
		
		val dominantRole = roleDistribution.maxByOrNull { it.value }
		// Integer division rounds the threshold down: with 5 units a role held by 2 counts as
		// predominant. Units may carry several roles, so role counts can exceed the unit count.
		if (dominantRole != null && dominantRole.value >= allUnits.size / 2) {
			descriptions.add("The force is predominantly ${dominantRole.key} with ${dominantRole.value} out of ${allUnits.size} units")
		} else if (roleDistribution.size > 1) {
			val topTwo = roleDistribution.entries.sortedByDescending { it.value }.take(2)
			if (topTwo.size == 2) {
				descriptions.add("The force combines ${topTwo[0].value} ${topTwo[0].key} and ${topTwo[1].value} ${topTwo[1].key} units")
			}
		}
		
		// A unit carrying more than one of these keywords is counted in each, so this total can
		// exceed the unit count.
		val totalTypeUnits = infantryCount + vehicleCount + monsterCount
		if (totalTypeUnits >= 3) {
			val infantryPercent = (infantryCount * 100.0 / totalTypeUnits).roundToInt()
			val vehiclePercent = (vehicleCount * 100.0 / totalTypeUnits).roundToInt()
			val monsterPercent = (monsterCount * 100.0 / totalTypeUnits).roundToInt()
			
			// The first matching branch wins. For example, 4 infantry out of 5 gives 80 percent
			// and is reported as infantry-focused before the vehicle check runs.
			val typeDesc = when {
				infantryCount == totalTypeUnits -> "entirely infantry-based"
				vehicleCount == totalTypeUnits -> "fully mechanized"
				monsterCount == totalTypeUnits -> "composed entirely of monstrous units"
				infantryPercent >= 80 -> "heavily infantry-focused ($infantryCount out of $totalTypeUnits categorized units)"
				vehiclePercent >= 60 -> "significantly mechanized ($vehicleCount vehicles)"
				monsterPercent >= 60 -> "monster-heavy ($monsterCount monstrous units)"
				infantryPercent > 0 && vehiclePercent > 0 -> "combines $infantryCount infantry and $vehicleCount vehicle units"
				else -> null
			}
			
			if (typeDesc != null) {
				descriptions.add("It is $typeDesc")
			}
		}
		
		if (characterCount > 0) {
			// With 9 units and 3 characters the ratio is exactly 3.0. That is not below 3, so it
			// falls through to "Well-led".
			val characterRatio = allUnits.size.toFloat() / characterCount
			val leadershipDesc = when {
				characterCount == 1 -> "The force includes a single character"
				characterRatio < 3f && characterCount >= 3 -> "Character-heavy with $characterCount leaders for ${allUnits.size} units"
				characterRatio < 5f && characterCount >= 2 -> "Well-led with $characterCount characters"
				else -> null
			}
			
			if (leadershipDesc != null) {
				descriptions.add(leadershipDesc)
			}
		}
		
		return if (descriptions.isNotEmpty()) descriptions.joinToString(". ", postfix = ".") else ""
	}
	
	private fun analyzeWeapons(force: ForceInterface): String {
		val allUnits = force.subdivisions.flatMap { it.units }
		val details = mutableListOf<String>()
		
		val plasmaUnits = allUnits.count { 
			unit -> unit.name.contains("Plasma", true)
		}
		val meleeUnits = allUnits.count { unit ->
			unit.name.contains("Assault", true) || unit.name.contains("Combat", true) ||
			unit.keywords.any { keyword -> keyword.contains("Melee", true) }
		}
		val artilleryUnits = allUnits.count { unit ->
			unit.name.contains("Artillery", true) || unit.keywords.any { 
						keyword -> keyword.contains("Artillery", true) 
			}
		}
		val shootingUnits = allUnits.count { unit ->
			unit.name.contains("Devastator", true) || unit.name.contains("Tactical", true) ||
			unit.name.contains("Fire", true)
		}
		
		// The first matching branch wins, and the fallback means this is never empty. An empty
		// force still yields "balanced engagement capabilities".
		val rangeDesc = when {
			artilleryUnits > 2 -> "long-range firepower"
			// With 7 units, 7 / 2 is 3, so 4 shooting units are needed.
			shootingUnits > allUnits.size / 2 -> "solid shooting capabilities"
			meleeUnits > allUnits.size / 3 -> "close combat specialization"
			else -> "balanced engagement capabilities"
		}
		
		val specialWeapons = mutableListOf<String>()
		if (plasmaUnits > 2) specialWeapons.add("plasma weaponry")
		if (artilleryUnits > 1) specialWeapons.add("artillery support")
		// With fewer than 4 units the threshold is 0, so any single melee unit qualifies.
		if (meleeUnits > allUnits.size / 4) specialWeapons.add("strong melee presence")
		
		return if (rangeDesc.isEmpty() && specialWeapons.isEmpty()) {
			""
		} else {
			val parts = mutableListOf("The force is equipped for $rangeDesc")
			if (specialWeapons.isNotEmpty()) {
				parts.add("with ${specialWeapons.joinToString(", ")}")
			}
			parts.joinToString(" ", postfix = ".")
		}
	}
	
	private fun analyzeSpecialRules(force: ForceInterface): String {
		val allUnits = force.subdivisions.flatMap { it.units }
		// The counts below are of distinct keywords, not units. Two units sharing "Shield" add
		// only one.
		val allKeywords = allUnits.flatMap { unit -> unit.keywords }.distinct()
		
		if (allKeywords.isEmpty()) return ""
		
		val specialRules = mutableListOf<String>()
		
		val deepStrikeUnits = allKeywords.count { 
			keyword -> keyword.contains("Deep Strike", true) 
			|| keyword.contains("Teleport", true) || keyword.contains("Ambush", true) 
		}
		val invulnerableUnits = allKeywords.count { 
			keyword -> keyword.contains("Invulnerable", true) 
			|| keyword.contains("Shield", true) 
		}
		val regenerationUnits = allKeywords.count { 
			keyword -> keyword.contains("Regeneration", true)
			|| keyword.contains("Feel No Pain", true) 
			|| keyword.contains("Disgustingly Resilient", true) 
		}
		
		if (deepStrikeUnits > 0) specialRules.add("deep strike capabilities")
		if (invulnerableUnits > 3) specialRules.add("strong defensive saves")
		if (regenerationUnits > 0) specialRules.add("damage mitigation abilities")
		
		val uniqueKeywords = allKeywords.size
		// More than 15 distinct keywords produces a sentence even when no rule matched.
		return if (specialRules.isNotEmpty() || uniqueKeywords > 15) {
			val parts = mutableListOf("The army features $uniqueKeywords unique keywords")
			if (specialRules.isNotEmpty()) {
				parts.add("suggesting ${specialRules.joinToString(", ")}")
			}
			parts.joinToString(", ", postfix = ".")
		} else {
			""
		}
	}
	
}
