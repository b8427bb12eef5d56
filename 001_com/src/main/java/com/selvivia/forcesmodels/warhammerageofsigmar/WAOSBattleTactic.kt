/*
 * Wraps one parsed profile as a battle tactic: the constructor keeps the first characteristic
 * named with the description key, id and name come from the profile, and value reads the kept
 * characteristic's text.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class WAOSBattleTactic(val profile: ProfileVO) : AbilityInterface {
    override val gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar
    /**
     * Null when the characteristics are null or lack a description entry.
     */
    private var descriptionCharacteristic: CharacteristicVO? = null

    init {
        profile.characteristics?.let {
            descriptionCharacteristic = it.firstOrNull { characteristic ->
                characteristic.name == Keys.WarhammerAgeOfSigmar.Characteristics.descriptionKey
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
            // Throws NullPointerException in that case.
            return descriptionCharacteristic!!.value()
        }


}
