/*
 * Wraps a parsed profile as a spell-like power tagged with the middleEarthWarOfTheRohirrim game
 * system. The id and name are read from the profile on each access. Duration, channelled, casting
 * value, details and range are filled once in the init block by matching each characteristic's
 * name against the Keys.Warcry characteristic keys.
 */
package com.selvivia.forcesmodels.waroftheroihirrim

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.SpellInterface

/**
 * Represents a particular War of the Rohirrim power
 */
class WRPower(val profile: ProfileVO) : SpellInterface, GameSystemIdentifiableInterface {
    override val id: String
        get() = profile.id
    override val gameSystem = GameSystem.middleEarthWarOfTheRohirrim

    override val name: String
        get() = profile.name
    var duration = ""
    var channelled = ""
    override var castingValue = ""
    override var details: String = ""
    override var range = ""

    init {
        // If the characteristics list is null, every field stays an empty string. Names that match
        // no key are ignored, and a repeated key keeps the last value.
        profile.characteristics?.forEach { characteristic ->
            when (val name = characteristic.name) {
                Keys.Warcry.Characteristics.durationKey -> duration = characteristic.value()
                Keys.Warcry.Characteristics.ruleKey -> details = characteristic.value()
                Keys.Warcry.Characteristics.castingKey -> castingValue = characteristic.value()
                Keys.Warcry.Characteristics.rangeKey -> range = characteristic.value()
                Keys.Warcry.Characteristics.channelledKey -> channelled = characteristic.value()
            }
        }

    }


}
