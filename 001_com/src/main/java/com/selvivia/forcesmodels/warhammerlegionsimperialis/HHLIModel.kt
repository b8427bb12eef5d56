/*
 * Builds a game model from one parsed selection, all during init. Its own profiles supply the stat
 * line and the weapons. Its upgrade child selections add upgrades, along with their weapons and
 * rules. The points cost fills points and primaryCost. After construction, only id and name still
 * read through to selection.
 */
package com.selvivia.forcesmodels.warhammerlegionsimperialis

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface

class HHLIModel(val selection: SelectionVO) {
	val id
		get() = selection.id

	val name
		get() = selection.name

	var points = 0

	val primaryCost: String

	/**
	 * If several profiles carry the detachment type, the last one wins, both here and in profile.
	 */
	var detachmentProfile: HHLIModelProfile? = null

	var weapons = mutableListOf<HHLIWeapon>()
	var upgrades = mutableListOf<HHLIUpgrade>()
	var rules = mutableListOf<RuleInterface>()
	var profile: ProfileVO? = null

	init {
		ForcesLog.d("[HHLIModel] Initializing model: ${selection.name}")
		ForcesLog.d("[HHLIModel]   Profiles count: ${selection.profiles?.size ?: 0}")

		for (p in selection.profiles.orEmpty()) {
			ForcesLog.d("[HHLIModel]     Profile: ${p.name} (typeName=${p.typeName})")

			when (p.typeName) {
				Keys.WarhammerLegionsImperialis.Profiles.detachmentProfileTypeKey -> {
					profile = p
					detachmentProfile = HHLIModelProfile(p)
					ForcesLog.d("[HHLIModel]       Created detachmentProfile")
				}
				Keys.WarhammerLegionsImperialis.Profiles.weaponProfileTypeKey -> {
					val w = HHLIWeapon(p)
					// A non-numeric number leaves the weapon's own default count unchanged.
					selection.number.toIntOrNull()?.let {
						w.count = it
					}
					weapons.add(w)
					ForcesLog.d("[HHLIModel]       Created weapon: ${w.name}")
				}
				Keys.WarhammerLegionsImperialis.Profiles.specialRulesTypeKey -> {
				}
			}
		}

		for (s in selection.selections.orEmpty()) {
			if (s.type == Keys.WarhammerLegionsImperialis.Selections.upgradeKey) {
				val u = HHLIUpgrade(s)
				// Only upgrade children contribute rules; rules on this model's own selection are
				// not read.
				populateRules(s)
				upgrades.add(u)
				weapons.addAll(u.weapons)
			}
		}

		selection.costs?.find {
			it.name == Keys.WarhammerLegionsImperialis.Costs.pointsKey
		}?.let {
			points = it.value.toIntOrNull() ?: 0
		}

		// Must run after the cost lookup: a cost of "15" gives "15", while "0" or "abc" both give
		// "?".
		primaryCost = if (points > 0) "$points" else "?"

		ForcesLog.d("[HHLIModel]   Final: detachmentProfile=${detachmentProfile?.name ?: "null"}, weapons count=${weapons.size}")
	}

	private fun populateRules(selection: SelectionVO) {
		selection.rules?.let {
			for (r in it) {
				rules.add(GenericRule(r, GameSystem.warhammerLegionsImperialis))
			}
		}
	}
}
