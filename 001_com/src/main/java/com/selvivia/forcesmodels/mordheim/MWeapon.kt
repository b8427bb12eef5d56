/*
 * Builds a weapon entry from a parsed profile, copying range, strength and special characteristics
 * into fields once at construction.
 */
package com.selvivia.forcesmodels.mordheim

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class MWeapon(val profile: ProfileVO, val ranged: Boolean) {
    var range: String = ""
    var strength: String = ""
    var special: String = ""

    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    init {
        profile.characteristics?.forEach {
            // Names outside the three keys are ignored; a repeated key keeps its last value, and
            // missing ones stay empty.
            when(it.name) {
                Keys.Mordheim.Characteristics.rangeKey -> {
                    range = it.value()
                }
                Keys.Mordheim.Characteristics.strKey -> {
                    strength = it.value()
                }
                Keys.Mordheim.Characteristics.specialKey -> {
                    special = it.value()
                }
            }
        }
    }
}
