/*
 * Turns one parsed attack profile into a row of stats: the constructor walks its characteristics
 * once and copies the text of each recognised key into the matching field, while id and name are
 * read from the profile on demand.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WAOSAttack(val profile: ProfileVO) {
    /**
     * Each stat stays an empty string when its key is absent, and a repeated key overwrites
     * earlier ones, so the last occurrence wins.
     */
    var range: String = ""
    var attacks: String = ""
    var toHit: String = ""
    var toWound: String = ""
    var rend: String =  ""
    var damage: String = ""
    /**
     * Starts as missile, the only constant of the enum.
     */
    var type: WAOSAttackType = WAOSAttackType.missile

    init {
        profile.characteristics?.let {
            for(arc in it) {
                // Characteristic names that match none of the listed keys are ignored.
                when(arc.name) {
                    Keys.WarhammerAgeOfSigmar.Characteristics.typeKey -> {
                        print("${arc.value()} type value")
                    }
                    Keys.WarhammerAgeOfSigmar.Characteristics.rangeKey -> {
                        range = arc.value()
                    }
                    Keys.WarhammerAgeOfSigmar.Characteristics.attacksKey -> {
                        attacks = arc.value()
                    }
                    Keys.WarhammerAgeOfSigmar.Characteristics.toHitKey -> {
                        toHit = arc.value()
                    }
                    Keys.WarhammerAgeOfSigmar.Characteristics.toWoundKey -> {
                        toWound = arc.value()
                    }
                    Keys.WarhammerAgeOfSigmar.Characteristics.rendKey -> {
                        rend = arc.value()
                    }
                    Keys.WarhammerAgeOfSigmar.Characteristics.damageKey -> {
                        damage = arc.value()
                    }
                }
            }
        }
    }

    fun getId(): String {
        return profile.id
    }

    fun getName(): String {
        return profile.name
    }
}
