/*
 * Holds a shooting weapon's statistics taken from a parsed profile. The id and name come from the
 * profile on each access. Range, strength, movement restriction and additional rules are copied
 * once from matching characteristics during construction, and each stays an empty string if no
 * characteristic matches.
 */
package com.selvivia.forcesmodels.waroftheroihirrim

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WRShootingWeapon(val profile: ProfileVO) {

    // *** Properties ***
    val id: String
        get() {
            return profile.id
        }

    val name: String
        get() {
            return profile.name
        }

    var range = ""
    var strength = ""
    var movementRestriction = ""
    var additionalRules = ""

    // *** Init ***
    init {
        profile.characteristics?.forEach { characteristic ->
            when (val name = characteristic.name) {
                Keys.WarOfTheRohirrim.Characteristics.rangeKey -> range = characteristic.value()
                Keys.WarOfTheRohirrim.Characteristics.strengthKey -> strength = characteristic.value()
                Keys.WarOfTheRohirrim.Characteristics.movementRestrictionKey -> movementRestriction = characteristic.value()
                Keys.WarOfTheRohirrim.Characteristics.additionalRulesKey -> {
                    val value = characteristic.value()
                    // A value of exactly "-" means there are no additional rules and is stored as
                    // an empty string. Any other value, for example "Volley", is kept as given.
                    additionalRules = when (value) {
                        "-" -> ""
                        else -> value
                    }
                }
            }
        }
    }


}
