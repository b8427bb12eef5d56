/*
 * Wraps a parsed profile as an ability. id and name come straight from the profile, and the
 * constructor keeps the characteristic named by the description key so that value can return its
 * text later.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys

class W40K9eAbility(var profile: ProfileVO): AbilityInterface,
                                             GameSystemIdentifiableInterface
{
    override val gameSystem: GameSystem = GameSystem.warhammer40k9thEdition

    override val id: String
        get() { return profile.id }

    override val name: String
        get() { return profile.name }

    override val value: String
        get() { return this.abilityCharacteristic?.value() ?: "" }

    private var abilityCharacteristic: CharacteristicVO? = null

    init {
        profile.characteristics?.forEach {
            // If several characteristics match, the last one wins; if none match, value is an
            // empty string.
            if ( it.name == Keys.Warhammer40k9e.Characteristics.descriptionKey ) {
                abilityCharacteristic = it
            }
        }
    }
}
