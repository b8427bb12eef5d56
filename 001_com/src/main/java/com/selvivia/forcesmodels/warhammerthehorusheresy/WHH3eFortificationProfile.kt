/*
 * Holds a fortification's characteristics, read once from a parsed profile. The init block matches
 * each characteristic name against the edition's key set and copies its value into the matching
 * field.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * The generated equals and hashCode use only profile, because the mutable fields are declared
 * outside the constructor.
 */
data class WHH3eFortificationProfile(
    val profile: ProfileVO
) {
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name.trim()

    var modelType = ""
    var armour = ""
    var hullPoints = ""
    var ballisticSkill = ""
    var transportCapacity = ""

    init {
        val keys = Keys.WarhammerTheHorusHeresy3rd.Characteristics

        // Unrecognised names are ignored, and a characteristic missing from the profile leaves its
        // field as an empty string. A repeated name keeps its last value.
        profile.characteristics?.forEach { characteristic ->
            val value = characteristic.value()
            when (characteristic.name) {
                keys.typeKey -> modelType = value
                keys.fortificationArmourKey -> armour = value
                keys.hullPointsKey -> hullPoints = value
                keys.ballisticSkillKey -> ballisticSkill = value
                keys.transportCapacityKey -> transportCapacity = value
            }
        }
    }
}
