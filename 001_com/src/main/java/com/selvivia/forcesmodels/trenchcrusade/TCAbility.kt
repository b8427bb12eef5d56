/*
 * Presents a parsed profile as a Trench Crusade ability, passing its id and name straight through
 * and taking the text from the description characteristic.
 */
package com.selvivia.forcesmodels.trenchcrusade

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class TCAbility(private val profile: ProfileVO, override val gameSystem: GameSystem = GameSystem.trenchCrusade) :
    AbilityInterface {
    override val id: String
        get() = profile.id
    override val name: String
        get() = profile.name
    override val value: String
        get() {
            // Each missing step yields an empty string: no characteristics, no description entry,
            // or a null value.
            val characteristics = profile.characteristics ?: return ""
            val descriptionCharacteristic = characteristics.find {
                it.name == Keys.TrenchCrusade.Characteristics.descriptionKey
            } ?: return ""
            return descriptionCharacteristic.value() ?: ""
        }

}
