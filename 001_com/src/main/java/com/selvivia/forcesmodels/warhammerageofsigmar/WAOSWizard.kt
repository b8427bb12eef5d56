/*
 * Reads a wizard profile's casts/unbinds and spells-known characteristic values once, at
 * construction. Each stays an empty string when there is no matching characteristic.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WAOSWizard(val profile: ProfileVO) {
    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    var castUnbinds: String = ""

    var spellsKnown: String = ""

    init {
        // If a characteristic name repeats, the last value wins.
        profile.characteristics?.forEach {
            if (it.name == Keys.WarhammerAgeOfSigmar.Characteristics.castsUnbindsKey) {
                castUnbinds = it.value()
            } else if (it.name == Keys.WarhammerAgeOfSigmar.Characteristics.spellsKnownKey) {
                spellsKnown = it.value()
            }
        }
    }
}
