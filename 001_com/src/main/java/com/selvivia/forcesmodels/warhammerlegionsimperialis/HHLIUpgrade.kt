/*
 * Builds an upgrade from a child selection. Its weapon profiles become weapons, its rules become
 * generic rules, and its points cost sets points and primaryCost.
 */
package com.selvivia.forcesmodels.warhammerlegionsimperialis

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface

class HHLIUpgrade(val selection: SelectionVO) {
	val id
		get() = selection.id

	val name
		get() = selection.name

	var points: Int = 0

	var primaryCost: String = "?"

	var weapons = mutableListOf<HHLIWeapon>()

	var rules = mutableListOf<RuleInterface>()

	init {
		for (p in selection.profiles.orEmpty()) {
			when (p.typeName) {
				Keys.WarhammerLegionsImperialis.Profiles.weaponProfileTypeKey -> {
					val w = HHLIWeapon(p)
					// Unlike the model, a non-numeric number falls back to 1: "3" gives 3, and
					// "abc" gives 1.
					w.count = selection.number.toIntOrNull() ?: 1

					weapons.add(w)
				}
				Keys.WarhammerLegionsImperialis.Profiles.specialRulesTypeKey -> {
				}
			}
		}

		// Each rule is wrapped together with this game system.
		selection.rules?.let {
			for (r in it) {
				rules.add(GenericRule(r, GameSystem.warhammerLegionsImperialis))
			}
		}

		selection.costs?.find {
			it.name == Keys.WarhammerLegionsImperialis.Costs.pointsKey
		}?.let {
			points = it.value.toIntOrNull() ?: 0
		}

		// A zero cost and an unparsable cost both leave "?".
		this.primaryCost = if (points > 0) "$points" else "?"
	}
}
