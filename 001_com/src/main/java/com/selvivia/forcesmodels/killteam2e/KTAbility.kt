/*
 * Wraps a Kill Team ability profile. It takes its id and name from the profile and its text from
 * the first characteristic whose name matches the ability key.
 */
package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class KTAbility(profile: ProfileVO) : AbilityInterface {
    var profile: ProfileVO = profile
    override val gameSystem: GameSystem = GameSystem.killTeam2ndEdition
    /**
     * Set only in init. If no characteristic matches, or characteristics is null, reading value
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var abilityCharacteristic: CharacteristicVO

    init {
        profile.characteristics?.let {
            for (characteristic in it) {
                if (characteristic.name == Keys.KillTeam2e.Characteristics.abilityKey) {
                    abilityCharacteristic = characteristic
                    break
                }
            }
        }
    }

    override val id: String
        get() = profile.id
    override val name: String
        get() = profile.name
    override val value: String
        get() = abilityCharacteristic.value()
}
