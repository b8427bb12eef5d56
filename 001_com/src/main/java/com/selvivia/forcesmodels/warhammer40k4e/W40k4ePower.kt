/*
 * Adapts a parsed psychic power profile to SpellInterface by copying its details, range and warp
 * charge characteristics into string fields at construction. The warp charge is exposed as
 * castingValue. Other names are ignored, and absent ones stay blank.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.SpellInterface

class W40k4ePower(var profile: ProfileVO) : SpellInterface {
    override var details: String = ""
    override var castingValue: String = ""
    override var range: String = ""

    override val id: String
        get() = profile.id

    override val name: String
        get() = profile.name

    override val gameSystem = GameSystem.warhammer40k4thEdition

    init {
        // The !! makes construction throw when the profile has no characteristic list, instead of
        // producing a blank power.
        for (chrc in profile.characteristics!!) {
            when (chrc.name) {
                Keys.Warhammer40k4e.Characteristics.detailsKey -> details = chrc.value()
                Keys.Warhammer40k4e.Characteristics.warpChargeKey -> castingValue = chrc.value()
                Keys.Warhammer40k4e.Characteristics.rangeKey -> range = chrc.value()
            }
        }
    }
}
