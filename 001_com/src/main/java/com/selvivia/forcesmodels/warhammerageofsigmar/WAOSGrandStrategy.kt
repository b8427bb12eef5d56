/*
 * Wraps a parsed profile as a grand strategy ability. The id and name come straight from the
 * profile. The value comes from the description characteristic, which is looked up once during
 * construction.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class WAOSGrandStrategy(val profile: ProfileVO) : AbilityInterface {
    override val id: String
        get() = profile.id
    override val name: String
        get() = profile.name
    /**
     * If no description characteristic was found, reading value throws a NullPointerException.
     */
    override val value: String
        get() = grandStrategyCharacteristic!!.value()
    override val gameSystem = GameSystem.warhammerAgeOfSigmar

    private var grandStrategyCharacteristic: CharacteristicVO?

    init {
        grandStrategyCharacteristic = null

        // Only the first characteristic whose name matches is kept.
        profile.characteristics?.firstOrNull {
            it.name == Keys.WarhammerAgeOfSigmar.Characteristics.descriptionKey
        }?.let {
            grandStrategyCharacteristic = it
        }
    }
}
