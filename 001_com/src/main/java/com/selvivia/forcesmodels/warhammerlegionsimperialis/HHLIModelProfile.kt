/*
 * Reads a stat profile's characteristics into string fields by matching each characteristic's
 * name. Unmatched names are ignored, and characteristics that are absent leave their field empty.
 */
package com.selvivia.forcesmodels.warhammerlegionsimperialis

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * Only profile is in the constructor, so equality and hashing ignore all the mutable fields.
 */
data class HHLIModelProfile(val profile: ProfileVO) {

	val id
		get() = profile.id

	val name
		get() = profile.name

	/**
	 * Not set here, so it keeps 0 unless a caller assigns it.
	 */
	var points = 0

	var primaryCost = "?"

	var movement = ""
	var save = ""
	var caf = ""
	var morale = ""
	var wounds = ""
	var count: Int? = null

	init {
		profile.characteristics?.let {
			for (c in it) {
				when (c.name) {
					Keys.WarhammerLegionsImperialis.Characteristics.moveKey -> movement =
						c.value()
					Keys.WarhammerLegionsImperialis.Characteristics.saveKey -> save =
						c.value()
					Keys.WarhammerLegionsImperialis.Characteristics.cafKey -> caf =
						c.value()
					Keys.WarhammerLegionsImperialis.Characteristics.moraleKey -> morale =
						c.value()
					Keys.WarhammerLegionsImperialis.Characteristics.woundsKey -> wounds =
						c.value()
				}
			}
		}
	}
}
