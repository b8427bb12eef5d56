/*
 * Builds a Warhammer Age of Sigmar spell from a parsed profile by copying its description, casting
 * value and range characteristics into fields.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.SpellInterface

class WAOSSpell(val profile: ProfileVO) : SpellInterface, GameSystemIdentifiableInterface {
    override val id: String
        get() = profile.id
    override val name: String
        get() = profile.name
    override val gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar

    override var details: String = ""
    override var castingValue: String = ""
    override var range: String = ""

    /**
     * Characteristics are matched by name: unmatched names are ignored, a missing one leaves its
     * field as the empty string, and a repeated name keeps the last value read.
     */
    init {
        profile.characteristics?.forEach {
            when (it.name) {
                Keys.WarhammerAgeOfSigmar.Characteristics.descriptionKey -> {
                    details = it.value()
                }
                Keys.WarhammerAgeOfSigmar.Characteristics.castingValueKey -> {
                    castingValue = it.value()
                }
                Keys.WarhammerAgeOfSigmar.Characteristics.rangeKey -> {
                    range = it.value()
                }
            }
        }
    }

}
