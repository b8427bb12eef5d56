/*
 * Flattens a battlekit profile's characteristics into four string fields, filled once at
 * construction from whichever keys the profile carries.
 */
package com.selvivia.forcesmodels.trenchcrusade

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class TCBattlekit(val profile: ProfileVO) {
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name
    var type = ""
    var range = ""
    var keywords = ""
    var rules = ""

    /**
     * Characteristics with other names are ignored, and any field whose key is absent keeps its
     * empty default. If a name repeats, the later entry overwrites the earlier one.
     */
    init {
        profile.characteristics?.forEach { characteristic ->
            when (characteristic.name) {
                Keys.TrenchCrusade.Characteristics.typeKey -> type = characteristic.value()
                Keys.TrenchCrusade.Characteristics.rangeKey -> range = characteristic.value()
                Keys.TrenchCrusade.Characteristics.keywordsKey -> keywords = characteristic.value()
                Keys.TrenchCrusade.Characteristics.rulesKey -> rules = characteristic.value()
            }
        }
    }
}
