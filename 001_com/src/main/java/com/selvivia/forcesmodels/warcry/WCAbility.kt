package com.selvivia.forcesmodels.warcry

import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem

/**
 * Model of an ability rule on a unit or model.
 */
class WCAbility(private val rule: RuleVO, override val gameSystem: GameSystem = GameSystem.warcry) : AbilityInterface {

	/**
	 * Parsed once from the raw name, so it keeps the markers and dice symbols that getName strips.
	 */
	val activation = WCAbilityActivation.fromAbilityName(rule.name)

	override val id: String get() = rule.id

	override val name: String get() = parseCleanName()

	override val value: String get() = rule.description ?: ""

	fun getRawName(): String = rule.name

	/**
	 * Clean the ability name by removing activation markers and dice symbols
	 */
	private fun parseCleanName(): String {
		var cleanName = rule.name
		
		// Remove dice symbols
		val diceSymbols = listOf("⚀", "⚁", "⚂", "⚃", "⚄", "⚅")
		for (symbol in diceSymbols) {
			// Trimming after each removal drops the space beside a symbol, e.g. "⚂ Frenzy" becomes
			// "Frenzy".
			cleanName = cleanName.replace(symbol, "").trim()
		}
		
		// Remove activation type markers (case insensitive)
		cleanName = cleanName.replace("[Double]", "", ignoreCase = true)
			.replace("[Triple]", "", ignoreCase = true)
			.replace("[Quad]", "", ignoreCase = true)
			.replace("[Reaction]", "", ignoreCase = true)
			.trim()
		
		return cleanName
	}

	/**
	 * Check if this ability requires a specific value to activate
	 */
	fun hasValueRequirement(): Boolean {
		// Lowercased so the phrase checks ignore case; a null description becomes empty and gives
		// false.
		val description = value.lowercase()
		return description.contains("value of this ability") ||
			   description.contains("equal to the value") ||
			   description.contains("number of dice equal")
	}

	/**
	 * Get the display name with activation information
	 */
	fun getFormattedDisplayName(): String {
		val activationDisplay = activation.getDisplayText()
		// Skipping the prefix when it is empty avoids a leading space.
		return if (activationDisplay.isNotEmpty()) {
			"$activationDisplay $name"
		} else {
			name
		}
	}
}
