/*
 * Wraps one parsed profile as an ability whose text comes from its ability-details characteristic,
 * found once in the constructor and read by the value getter.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class WAOSAbility(val profile: ProfileVO) : AbilityInterface {
    override val gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar
    var abilityCharacteristic: CharacteristicVO? = null

    init {
        profile.characteristics?.let {
            for (characteristic in it) {
                // There is no break after a match, so with duplicate keys the last one wins: two
                // ability-details entries A then B leave B stored.
                when (characteristic.name) {
                    Keys.WarhammerAgeOfSigmar.Characteristics.abilityDetailsKey -> {
                        abilityCharacteristic = characteristic
                    }
                }
            }
        }
    }

    override val id: String
        get() {
            return profile.id
        }

    override val name: String
        get() {
            return profile.name
        }

    override val value: String
        get() {
            // Throws NullPointerException when no ability-details characteristic was found.
            return abilityCharacteristic!!.value()
        }


}
