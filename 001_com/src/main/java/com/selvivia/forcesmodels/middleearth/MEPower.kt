/*
 * Reads a parsed profile into a power with casting value, range, duration, channelled text and
 * rule details. The init block matches each characteristic name against the Warcry characteristic
 * keys and copies its value. Unmatched names are ignored, and missing ones keep the empty-string
 * default. A name that appears twice keeps the last value seen.
 */
package com.selvivia.forcesmodels.middleearth

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.SpellInterface

class MEPower(val profile: ProfileVO) : SpellInterface, GameSystemIdentifiableInterface {
    override var details: String = ""

    override val id: String
        get() = profile.id

    override val name: String
        get() = profile.name

    var duration: String = ""
    var channelled: String = ""
    override var castingValue: String = ""
    override var range: String = ""
    override val gameSystem = GameSystem.middleEarth

    init {
        profile.characteristics?.forEach {
            when (it.name) {
                Keys.Warcry.Characteristics.durationKey -> duration = it.value()
                Keys.Warcry.Characteristics.ruleKey -> details = it.value()
                Keys.Warcry.Characteristics.castingKey -> castingValue = it.value()
                Keys.Warcry.Characteristics.rangeKey -> range = it.value()
                Keys.Warcry.Characteristics.channelledKey -> channelled = it.value()
            }
        }
    }
}
