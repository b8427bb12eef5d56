/*
 * Wraps a profile as an ability of the 4th-edition game system, exposing the profile's id and name
 * and the value of its description characteristic as the ability value.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys

class W40K4eAbility(profile: ProfileVO) : AbilityInterface, GameSystemIdentifiableInterface {

    override val gameSystem = GameSystem.warhammer40k4thEdition
    var profile: ProfileVO
    /**
     * Holds the last characteristic whose name matches the description key; stays null if none
     * matches.
     */
    private var abilityCharacteristic: CharacteristicVO? = null

    init {
        this.profile = profile
        profile.characteristics?.forEach {
            if (it.name == Keys.Warhammer40k4e.Characteristics.descriptionKey) {
                abilityCharacteristic = it
            }
        }
    }

    override val id: String get() {
        return profile.id
    }

    override val name: String get() {
        return profile.name
    }

    /**
     * Falls back to an empty string when no description characteristic was found.
     */
    override val value: String get() {
        return abilityCharacteristic?.value() ?: ""
    }

}
