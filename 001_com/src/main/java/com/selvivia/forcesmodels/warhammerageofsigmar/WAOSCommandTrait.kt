/*
 * Adapts a parsed profile to AbilityInterface: name and id read through to the profile on each
 * access, while value is copied once at construction.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class WAOSCommandTrait(val profile : ProfileVO) : AbilityInterface{
    override var value: String = ""

    /**
     * The first characteristic with the details key wins; if none matches, value stays empty.
     */
    init {
        profile.characteristics?.firstOrNull {
            it.name == Keys.WarhammerAgeOfSigmar.Characteristics.commandTraitDetailsKey
        }?.let {
            value = it.value()
        }
    }

    override val name: String get() {
        return profile.name
    }

    override val id: String
        get() = profile.id
    override val gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar
}
