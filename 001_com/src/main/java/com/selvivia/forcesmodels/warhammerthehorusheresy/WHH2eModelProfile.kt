/*
 * Turns a parsed profile into a unit's characteristic line: the constructor walks the profile's
 * characteristics once and copies each value whose name matches one of ten known keys into the
 * matching string field. Names that match no key are ignored, and any field with no matching
 * characteristic stays an empty string.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * As a data class, equality, hashing and toString use only the wrapped profile, so the
 * characteristic fields and the points and power values never affect comparisons.
 */
data class WHH2eModelProfile(val profile: ProfileVO) {
    var points: Int = 0
    var power: Int = 0

    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    var primaryCost: String = "?"

    var movement: String = ""
    var weaponSkill: String = ""
    var ballisticSkill: String = ""
    var strength: String = ""
    var toughness: String = ""
    var wounds: String = ""
    var attacks: String = ""
    var initiative: String = ""
    var leadership: String = ""
    var save: String = ""

    init {
        // A null characteristics array is treated as empty, leaving every characteristic field
        // blank.
        for (char in profile.characteristics ?: emptyArray()) {
            // If a characteristic name appears more than once, the last value read overwrites the
            // earlier ones.
            when (char.name) {
                Keys.WarhammerTheHorusHeresy.Characteristics.movementKey -> movement = char.value()
                Keys.WarhammerTheHorusHeresy.Characteristics.weaponSkillKey -> weaponSkill = char.value()
                Keys.WarhammerTheHorusHeresy.Characteristics.ballisticSkillKey -> ballisticSkill = char.value()
                Keys.WarhammerTheHorusHeresy.Characteristics.strengthKey -> strength = char.value()
                Keys.WarhammerTheHorusHeresy.Characteristics.toughnessKey -> toughness = char.value()
                Keys.WarhammerTheHorusHeresy.Characteristics.woundsKey -> wounds = char.value()
                Keys.WarhammerTheHorusHeresy.Characteristics.attacksKey -> attacks = char.value()
                Keys.WarhammerTheHorusHeresy.Characteristics.initiativeKey -> initiative = char.value()
                Keys.WarhammerTheHorusHeresy.Characteristics.leadershipKey -> leadership = char.value()
                Keys.WarhammerTheHorusHeresy.Characteristics.saveKey -> save = char.value()
            }
        }
    }
}
