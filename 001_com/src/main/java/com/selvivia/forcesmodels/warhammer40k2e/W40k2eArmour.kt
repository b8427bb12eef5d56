/*
 * Reads an armour profile's characteristics once, at construction, into a saving throw and a
 * special text, while id and name are read live from the wrapped profile.
 */
package com.selvivia.forcesmodels.warhammer40k2e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class W40k2eArmour(val profile: ProfileVO) {
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name

    var savingThrow: String = ""
    var special: String = ""

    init {
        val characteristics = profile.characteristics
        if (characteristics != null) {
            for (characteristic in characteristics) {
                val name = characteristic.name
                // Names are matched exactly, and any other characteristic is ignored; if a name
                // repeats, the last value wins.
                if (name == Keys.Warhammer40k2e.Characteristics.savingThrowKey) {
                    savingThrow = characteristic.value()
                } else if (name == Keys.Warhammer40k2e.Characteristics.specialKey) {
                    special = characteristic.value()
                }
            }
        }
    }
}
