/*
 * Pulls range and strength out of a weapon profile's characteristics by matching each
 * characteristic's name against a key.
 */
package com.selvivia.forcesmodels.middleearth

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class MEShootingWeapon (val profile: ProfileVO) {
    val id: String
        get() { return profile.id }
    val name: String
        get() { return profile.name }
    var range: String = ""
    var strength: String = ""

    init {
        // A missing or null characteristics list leaves both fields empty, and when a key repeats,
        // the last value is kept.
        profile.characteristics?.forEach {
            when (it.name) {
                Keys.MiddleEarth.Characteristics.rangeKey -> this.range = it.value()
                Keys.MiddleEarth.Characteristics.strengthKey -> this.strength = it.value()
            }
        }
    }
}
