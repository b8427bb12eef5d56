/*
 * Reads a weapon profile's characteristics into four string stats, matching each characteristic by
 * name against the Warcry range, attacks, strength and damage keys.
 */
package com.selvivia.forcesmodels.warcry

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WCWeapon(profile: ProfileVO) {
    /**
     * The id and name are read through the current profile, so reassigning profile changes them
     * but leaves the stat fields as first parsed.
     */
    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    var profile: ProfileVO

    var range: String = ""
    var attacks: String = ""
    var strength: String = ""
    var damage: String = ""

    init {
        this.profile = profile

        profile.characteristics?.let { characteristics ->
            for (characteristic in characteristics) {
                val name = characteristic.name

                // Unmatched names are ignored and a missing stat stays empty, while a repeated
                // name keeps its last value.
                when (name) {
                    Keys.Warcry.Characteristics.rangeKey -> {
                        range = characteristic.value()
                    }

                    Keys.Warcry.Characteristics.attacksKey -> {
                        attacks = characteristic.value()
                    }

                    Keys.Warcry.Characteristics.strengthKey -> {
                        strength = characteristic.value()
                    }

                    Keys.Warcry.Characteristics.damageKey -> {
                        damage = characteristic.value()
                    }
                }
            }
        }
    }
}
