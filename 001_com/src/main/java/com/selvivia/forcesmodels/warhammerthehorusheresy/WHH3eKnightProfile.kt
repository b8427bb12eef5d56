/*
 * Wraps a parsed knight profile, copying its named characteristics into string fields once at
 * construction and exposing the profile's id and trimmed name. A field whose key never appears
 * stays an empty string.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * Equality and hashCode use only the wrapped profile, because the characteristic fields are
 * declared in the body.
 */
data class WHH3eKnightProfile(val profile: ProfileVO) {

    var modelType: String = ""
    var movement: String = ""
    var weaponSkill: String = ""
    var ballisticSkill: String = ""
    var strength: String = ""
    var front: String = ""
    var rear: String = ""
    var initiative: String = ""
    var attacks: String = ""
    var hullPoints: String = ""

    init {

        val keys = Keys.WarhammerTheHorusHeresy3rd.Characteristics

        // A null characteristics list leaves every field empty, and if two entries share a key
        // name, the later one wins.
        profile.characteristics?.forEach {
            val valueStr = it.value()
            when(it.name) {
                keys.typeKey -> modelType = valueStr
                keys.movementKey -> movement = valueStr
                keys.weaponSkillKey -> weaponSkill = valueStr
                keys.ballisticSkillKey -> ballisticSkill = valueStr
                keys.strengthKey -> strength = valueStr
                keys.knightFrontArmourKey -> front = valueStr
                keys.knightRearArmourKey -> rear = valueStr
                keys.initiativeKey -> initiative = valueStr
                keys.attacksKey -> attacks = valueStr
                keys.hullPointsKey -> hullPoints = valueStr
            }
        }
    }

    val id: String
        get() = profile.id

    /**
     * Trims surrounding whitespace on each access, while id is returned as stored.
     */
    val name: String
        get() = profile.name.trim()
}
