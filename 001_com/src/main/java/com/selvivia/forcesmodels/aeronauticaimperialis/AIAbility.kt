/*
 * Adapts one ability profile to AbilityInterface, taking its text from a single characteristic
 * chosen when the object is built.
 */
package com.selvivia.forcesmodels.aeronauticaimperialis

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class AIAbility(var profile: ProfileVO): AbilityInterface {
    override val gameSystem = GameSystem.aeronauticaImperialis

    private lateinit var abilityCharacteristic: CharacteristicVO

    init {

        //  Grab Characteristics we're interested in
        for (c in profile.characteristics!!) {
            if (c.name.equals(Keys.AeronauticaImperialis.Characteristics.abilityKey)) {
                abilityCharacteristic = c
                break
            } else if (c.name.equals(Keys.AeronauticaImperialis.Characteristics.descriptionKey)) {
                abilityCharacteristic = c
                break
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
        get() = abilityCharacteristic.value()

}
