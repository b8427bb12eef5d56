/*
 * Wraps a parsed profile as an ability tagged with the 11th-edition game system. The id and name
 * are read from the profile on each access. The description characteristic is found once at
 * construction, so swapping the profile later changes id and name but not value.
 */
package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys

open class W40K11eAbility(var profile: ProfileVO) : AbilityInterface, GameSystemIdentifiableInterface {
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
            // Empty string when no description characteristic was found.
            return abilityCharacteristic?.value() ?: ""
        }
    private var abilityCharacteristic: CharacteristicVO? = null
    override val gameSystem: GameSystem
        get() {
            return GameSystem.warhammer40k11thEdition
        }

    init {
        // If several characteristics match, the last one is kept; a null list leaves value empty.
        profile.characteristics?.forEach {
            if (it.name == Keys.Warhammer40k10e.Characteristics.descriptionKey) {
                abilityCharacteristic = it
            }
        }
    }
}
