/*
 * Presents a parsed profile as a 10th-edition ability: id and name come straight from the profile,
 * and the text comes from its description characteristic, located once at construction.
 */
package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys

open class W40K10eAbility(
    var profile: ProfileVO
) : AbilityInterface, GameSystemIdentifiableInterface {
    override val gameSystem = GameSystem.warhammer40k10thEdition
    private var abilityCharacteristic: CharacteristicVO? = null

    /**
     * If several characteristics match, the last one wins; reassigning profile later does not
     * repeat this search.
     */
    init {
        profile.characteristics?.forEach {
            if (it.name == Keys.Warhammer40k10e.Characteristics.descriptionKey) abilityCharacteristic = it
        }
    }

    override val id: String
        get() = profile.id
    override val name: String
        get() = profile.name

    override val value: String
        get() = abilityCharacteristic?.value() ?: ""
}
