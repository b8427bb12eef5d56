/*
 * Wraps a parsed profile as a mount trait ability. The value is copied once, at construction, from
 * the first mount-trait-details characteristic. If the profile has no such characteristic, the
 * value stays an empty string.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class WAOSMountTrait(val profile: ProfileVO) : AbilityInterface {
    override val id: String
        get() = profile.id
    override val name: String
        get() = profile.name
    override var value: String = ""
    override val gameSystem = GameSystem.warhammerAgeOfSigmar

    init {
        profile.characteristics?.firstOrNull {
            it.name == Keys.WarhammerAgeOfSigmar.Characteristics.mountTraitDetailsKey
        }?.let {
            value = it.value()
        }
    }
}
