package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.forcesmodels.briefRosterSummary
import com.selvivia.forcesmodels.mediumRosterSummary
import com.selvivia.forcesmodels.ai.LlmTextSanitizer
import com.selvivia.forcesmodels.cost.CostDisplay

class W40k11eForce(override val roster: RosterVO) : ForceInterface, GameSystemIdentifiableInterface {
	override val gameSystem: GameSystem = GameSystem.warhammer40k11thEdition
	override var primaryCost: Int

	override var secondaryCost: Int? = null

	override var tertiaryCost: Int? = null

	override val subdivisions: List<SubdivisionInterface>

	/**
	 * The cast holds because `subdivisions` is only ever built from W40k11eDetachment instances.
	 */
	val detachments get() = subdivisions as List<W40k11eDetachment>

	var weaponTraitInfoDictionary: MutableMap<String, String> = mutableMapOf()

	/** Filler-derived detachment display name (joined with `", "`). Null when the
	 * filler didn't pick anything under any of the detachment buckets. */
	var detachmentName: String? = null

	/** Filler-derived detachment rules. */
	var detachmentRules: List<RuleInterface> = emptyList()

	/** Raw "Battle Size" filler SelectionVO when present, otherwise null. */
	var battleSizeSelection: SelectionVO? = null

	/** Every detachment selection chosen for this roster: the union of detachment
	 * entries across the flattened army graph, distinct by name. */
	val detachmentNames: List<String>

	init {
		// Flatten the whole force tree so the detachment selections placed on subforces
		// are seen, not just the ones on the primary force.
		val allForces = roster.forces?.flatMap { collectForcesRecursively(it) } ?: emptyList()

		// Forces are searched in pre-order, so a parent's detachment selection is found before its
		// subforces'. The fallback to the first top-level force still finds no detachment
		// selection, so the detachment fields stay at their defaults.
		val detachmentForce = allForces.firstOrNull { force ->
			force.selections?.any { it.name in W40k11eDetachment.DETACHMENT_SELECTION_NAMES } == true
		} ?: roster.forces?.firstOrNull()
		if (detachmentForce != null) parseDetachmentInfo(detachmentForce)

		val battleSizeForce = allForces.firstOrNull { force ->
			force.selections?.any { it.name == Keys.Warhammer40k10e.Selections.battleSizeSelectionName } == true
		} ?: roster.forces?.firstOrNull()
		if (battleSizeForce != null) parseBattleSize(battleSizeForce)

		// This must be assigned before `detachments` is read below, because that getter casts
		// `subdivisions`. There is one entry per force, nested ones included.
		subdivisions = allForces.map { W40k11eDetachment(it) }

		// Union every detachment bucket across the entire flattened force graph.
		val entries = mutableListOf<W40k11eDetachment.DetachmentEntry>()
		detachments.forEach { det ->
			val containerSelection = det.force.selections?.firstOrNull {
				it.name in W40k11eDetachment.DETACHMENT_SELECTION_NAMES
			}
			entries.addAll(W40k11eDetachment.entriesFrom(containerSelection?.selections))
		}
		// distinctBy keeps the first entry for each name, so the order follows force pre-order.
		val distinctEntries = entries.distinctBy { it.name }
		detachmentNames = distinctEntries.map { it.name }

		// Promote the union onto the first subforce without a subfaction: its displayed
		// subfaction name becomes the joined list, and the structured entries move onto
		// detachmentEntries when it has none yet.
		if (distinctEntries.isNotEmpty()) {
			// When every detachment already has a subfaction, the union is exposed only through
			// `detachmentNames`.
			detachments.firstOrNull { it.subfaction == null }?.let { lead ->
				lead.subfaction = JoinedDetachmentSelection(detachmentNames.joinToString(", "))
				if (lead.detachmentEntries.isEmpty()) lead.detachmentEntries = distinctEntries
			}
		}

		primaryCost = 0
		detachments.forEach { det -> primaryCost += det.points }

		// Extract command points and power/detachment points from the roster costs.
		val allCosts = roster.costs ?: mutableListOf()
		allCosts.forEach { cost ->
			when {
				// The command-points name is compared after trimming, while the power name below
				// is compared exactly. Going through Float accepts values like "3.0", and toInt
				// truncates, so "2.5" gives 2. Unparsable values leave the cost unchanged, and if
				// several entries match, the last parsable one wins.
				cost.name.trim() == Keys.Warhammer40k9e.Costs.commandPointsKey -> {
					try {
						tertiaryCost = cost.value.toFloat().toInt()
					} catch (_: Throwable) {}
				}
				cost.name == Keys.Warhammer40k9e.Costs.powerKey -> {
					try {
						secondaryCost = cost.value.toFloat().toInt()
					} catch (_: Throwable) {}
				}
			}
		}

		// Detachment points summed over every force's selections replace the roster-level
		// power cost when non-zero.
		val forceLevelDetachmentPoints = allForces.sumOf { f ->
			f.selections?.sumOf { det -> sumDetachmentPoints(det) } ?: 0
		}
		// Only a positive total overrides the roster-level power value. A zero total keeps
		// whatever the cost loop above set, which may be null.
		if (forceLevelDetachmentPoints > 0) secondaryCost = forceLevelDetachmentPoints

		// Populate info dictionaries
		populateInfoDictionaries()
	}

	private fun populateInfoDictionaries() {
		// Populate weapon trait info from all units
		this.detachments.forEach { det ->
			det.units.forEach { unit ->
				val wUnit = unit as W40k11eUnit
				// Keyword names are keys, so a later weapon's description for the same keyword
				// replaces an earlier one.
				wUnit.allWeapons.forEach { weapon ->
					weapon.keywordRules.forEach { keyword ->
						weaponTraitInfoDictionary[keyword.name] = keyword.value
					}
				}
			}
		}
	}

	override fun name(): String = roster.name

	override fun getRosterSummary(detail: RosterSummaryDetail): String {
		if (detail == RosterSummaryDetail.Brief) return briefRosterSummary(this)
		if (detail == RosterSummaryDetail.Medium) {
			val detachmentHeader = detachmentRulesBlock().trimEnd()
			val body = mediumRosterSummary(this)
			// The Medium summary is the shared medium text with the detachment rules block
			// prepended, separated by a blank line.
			return if (detachmentHeader.isNotEmpty()) "$detachmentHeader\n\n$body" else body
		}

		val result = StringBuilder()
		result.appendLine("=== WARHAMMER 40,000 ROSTER ===")
		// The army title is taken from the first force's catalogue name.
		val armyName = roster.forces?.firstOrNull()?.catalogueName ?: "Unknown"
		result.appendLine("Army: $armyName")

		val battalionName = roster.forces?.firstOrNull()?.name
		// The placeholder force name "unnamed" is not printed.
		if (!battalionName.isNullOrBlank() && battalionName != "unnamed") {
			result.appendLine("Battalion: $battalionName")
		}

		val subfaction = detachments.firstOrNull()?.subfaction
		subfaction?.let {
			// Suppress the "Subfaction:" line when the detachment name already starts
			// with the subfaction's name, so the detachment line carries the full name.
			if (detachmentName?.startsWith(it.name) != true) {
				result.appendLine("Subfaction: ${it.name}")
			}
		}
		detachmentName?.let { name -> result.appendLine("Detachment: $name") }
		result.appendLine("Points: $primaryCost pts")
		secondaryCost?.let { result.appendLine("Detachment Points: $it") }
		tertiaryCost?.let { result.appendLine("Command Points: $it CP") }

		val detachmentRulesSection = detachmentRulesBlock()
		if (detachmentRulesSection.isNotBlank()) {
			result.appendLine()
			result.append(detachmentRulesSection)
		}

		detachments.forEach { detachment ->
			result.appendLine()
			result.appendLine("=== ${detachment.name} ===")

			detachment.units.forEach { unit ->
				val unitInformation = (unit as W40k11eUnit)
				result.appendLine("• ${unitInformation.name} (${unitInformation.points} pts)")

				// Model composition — group duplicates and show counts, e.g. "2 Boarblades, 7 Prosecutors, 1 Warptalon"
				val models = unitInformation.baseModels + unitInformation.extraModels
				if (models.isNotEmpty()) {
					// groupingBy keeps first-seen order. For example, models named [A, B, A] give
					// "2 A, B".
					val modelComposition = models.groupingBy { it.name }.eachCount()
						.entries.joinToString(", ") { (name, count) ->
							if (count > 1) "$count $name" else name
						}
					result.appendLine("  Models: $modelComposition")
				}

				// Core stats from first model
				val stats = models.firstOrNull()?.let { model ->
					model.modelProfile?.let { p ->
						val statsBuilder = StringBuilder()
						statsBuilder.append("M:${withSuffix(p.movement, "\"")} ")
						if (p.weaponSkill.isNotEmpty()) statsBuilder.append("WS:${withSuffix(p.weaponSkill, "+")} ")
						if (p.ballisticSkill.isNotEmpty()) statsBuilder.append("BS:${withSuffix(p.ballisticSkill, "+")} ")
						statsBuilder.append("T:${p.toughness} ")
						statsBuilder.append("W:${p.wounds} ")
						statsBuilder.append("Ld:${withSuffix(p.leadership, "+")} ")
						statsBuilder.append("Sv:${withSuffix(p.save, "+")}")
						model.invulnerableSaveAbility?.let { inv ->
							statsBuilder.append(" (Invuln: ${inv.value.take(20)})")
						}
						statsBuilder.toString()
					}
				}
				if (stats != null) {
					result.appendLine("  Stats: $stats")
				}

				// Key weapons — first three, with at most two keywords each
				val weapons = unitInformation.allWeapons.take(3)
				if (weapons.isNotEmpty()) {
					result.appendLine("  Weapons:")
					weapons.forEach { weapon ->
						val weaponBuilder = StringBuilder()
						weaponBuilder.append("    - ${weapon.name}: ")
						if (weapon.range.isNotEmpty()) weaponBuilder.append("${weapon.range} ")
						weaponBuilder.append("A:${weapon.attacks} ")
						if (weapon.weaponSkill.isNotEmpty()) weaponBuilder.append("WS:${withSuffix(weapon.weaponSkill, "+")} ")
						weapon.ballisticsSkill?.let { bs ->
							if (bs.isNotEmpty()) weaponBuilder.append("BS:${withSuffix(bs, "+")} ")
						}
						weaponBuilder.append("S:${weapon.strength} ")
						weaponBuilder.append("AP:${weapon.armourPenetration} ")
						weaponBuilder.append("D:${weapon.damage}")
						if (weapon.keywordRules.isNotEmpty()) {
							val keywords = weapon.keywordRules.take(2).joinToString(", ") { it.name }
							weaponBuilder.append(" [$keywords]")
						}
						result.appendLine(weaponBuilder.toString())
					}
				}

				// Key abilities — truncate descriptions
				val abilities = unitInformation.allAbilities.take(3)
				if (abilities.isNotEmpty()) {
					result.appendLine("  Abilities:")
					abilities.forEach { ability ->
						val description = ability.value.take(200)
						// The ellipsis is added only when text was actually cut. A 200-character
						// value is printed whole.
						val ellipsis = if (ability.value.length > 200) "..." else ""
						result.appendLine("    - ${ability.name}: $description$ellipsis")
					}
				}
			}
		}

		// List weapon traits/keywords found in the army
		if (weaponTraitInfoDictionary.isNotEmpty()) {
			result.appendLine()
			result.appendLine("=== WEAPON ABILITIES ===")
			// At most ten traits are listed, alphabetically by name.
			weaponTraitInfoDictionary.entries.sortedBy { it.key }.take(10).forEach { (name, description) ->
				result.appendLine("$name: $description")
			}
		}

		return result.toString()
	}

	/**
	 * Builds a "=== DETACHMENT RULES ===" block listing every parsed detachment rule
	 * with its sanitized text. Empty string when there are no detachment rules.
	 */
	private fun detachmentRulesBlock(): String {
		if (detachmentRules.isEmpty()) return ""
		val out = StringBuilder()
		out.appendLine("=== DETACHMENT RULES ===")
		detachmentRules.forEach { rule ->
			out.appendLine("${rule.name}: ${LlmTextSanitizer.strip(rule.value)}")
		}
		return out.toString()
	}

	private fun collectForcesRecursively(forceVO: ForceVO): List<ForceVO> {
		val children = forceVO.forces?.flatMap { collectForcesRecursively(it) } ?: emptyList()
		return listOf(forceVO) + children

	}

	/**
	 * For example, "3" becomes "3+", "3+" stays "3+", and a blank value is left as is so no lone
	 * suffix is printed.
	 */
	private fun withSuffix(value: String, suffix: String): String =
		if (value.isBlank() || value.endsWith(suffix)) value else "$value$suffix"

	private fun sumDetachmentPoints(selection: SelectionVO): Int {
		var sum = 0
		// Assigning here rather than adding is intentional, since `sum` starts at 0. The result is
		// this selection's own secondary cost plus that of every nested selection, at any depth.
		sum = CostDisplay.sumCostValue(selection.costs, gameSystem, CostDisplay.Kind.Secondary)
		selection.selections?.forEach { sum += sumDetachmentPoints(it) }
		return sum
	}

	private fun parseDetachmentInfo(rosterForce: ForceVO) {
		rosterForce.selections?.forEach { sel ->
			if (sel.name in W40k11eDetachment.DETACHMENT_SELECTION_NAMES) {
				val children = sel.selections.orEmpty()
				if (children.isNotEmpty()) {
					// Blank child names are dropped and repeated ones are merged. If nothing
					// remains, the result is null. Each matching container overwrites the name and
					// rules set by an earlier one, while a container with no children leaves them
					// untouched.
					detachmentName = children.mapNotNull { it.name.takeIf { n -> n.isNotBlank() } }
						.distinct()
						.joinToString(", ")
						.takeIf { it.isNotBlank() }
					val rules = mutableListOf<RuleInterface>()
					children.forEach { ch ->
						ch.rules?.forEach { r -> rules.add(GenericRule(r, GameSystem.warhammer40k11thEdition)) }
					}
					detachmentRules = rules
				}
			}
		}
	}

	private fun parseBattleSize(rosterForce: ForceVO) {
		rosterForce.selections?.forEach { sel ->
			if (sel.name == Keys.Warhammer40k10e.Selections.battleSizeSelectionName) {
				// If several selections match, the last one is kept.
				battleSizeSelection = sel
			}
		}
	}
}
