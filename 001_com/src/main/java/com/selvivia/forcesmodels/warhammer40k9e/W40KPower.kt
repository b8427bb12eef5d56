/*
 * Builds a power model from a parsed profile by copying the details, warp charge and range
 * characteristics into details, castingValue and range. id and name read through to the profile.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.SpellInterface

class W40KPower(var profile: ProfileVO) : SpellInterface
{
    override val gameSystem: GameSystem = GameSystem.warhammer40k9thEdition

    override val id: String
        get() = profile.id

    override val name: String
        get() = profile.name

    override var details: String = ""
    override var castingValue: String = ""
    override var range: String = ""

    init {
        // The profile must have characteristics because the !! throws on null. Fields without a
        // matching characteristic stay empty, and a repeated characteristic keeps its last value.
        for ( characteristic in profile.characteristics!! ) {
            if ( characteristic.name == Keys.Warhammer40k9e.Characteristics.detailsKey ) {
                this.details = characteristic.value()
            }
            else if ( characteristic.name == Keys.Warhammer40k9e.Characteristics.warpChargeKey ) {
                this.castingValue = characteristic.value()
            }
            else if ( characteristic.name == Keys.Warhammer40k9e.Characteristics.rangeKey ) {
                this.range = characteristic.value()
            }
        }
    }
}
